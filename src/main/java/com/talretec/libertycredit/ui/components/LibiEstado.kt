package com.talretec.libertycredit.ui.components

/** Estados visuales de Libi. */
enum class LibiEstado {
    TRANQUILO,
    /**
     * LogoLoader depends on PENSANDO, so renaming or removing it breaks that loader.
     */
    PENSANDO,
    HABLANDO
}
