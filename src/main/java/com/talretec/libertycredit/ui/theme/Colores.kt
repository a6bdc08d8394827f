package com.talretec.libertycredit.ui.theme

// Los mismos colores con el nombre en minúscula que usan algunas pantallas.
val dorado = Dorado
val oliva = Oliva
val olivaOscuro = OlivaOscuro
val fondoOscuro = FondoOscuro
val superficieOscura = SuperficieOscura
val crema = Crema
val textoClaro = TextoClaro
val textoTenue = TextoTenue
