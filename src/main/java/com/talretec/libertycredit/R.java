package com.talretec.libertycredit;

/**
 * Clase de recursos generada automáticamente.
 *
 * Define un identificador entero para cada recurso de la aplicación,
 * agrupado por categorías: color, drawable, mipmap, string, style y xml.
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static int dorado;
        public static int fondo_oscuro;
        public static int ic_launcher_background;
        public static int oliva;
        public static int oliva_oscuro;

        private color() {
        }

        static {
            R.color.dorado = 2131099711;
            R.color.fondo_oscuro = 2131099722;
            R.color.ic_launcher_background = 2131099727;
            R.color.oliva = 2131099743;
            R.color.oliva_oscuro = 2131099744;
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground;
        public static int logo_liberty;

        private drawable() {
        }

        static {
            R.drawable.ic_launcher_foreground = 2131230915;
            R.drawable.logo_liberty = 2131230919;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            R.mipmap.ic_launcher = 2131623936;
            R.mipmap.ic_launcher_round = 2131623937;
        }
    }

    public static final class string {
        public static int app_name;
        public static int default_web_client_id;
        public static int gcm_defaultSenderId;
        public static int google_api_key;
        public static int google_app_id;
        public static int google_crash_reporting_api_key;
        public static int google_storage_bucket;
        public static int project_id;

        private string() {
        }

        static {
            R.string.app_name = 2131820574;
            R.string.default_web_client_id = 2131820607;
            R.string.gcm_defaultSenderId = 2131820674;
            R.string.google_api_key = 2131820678;
            R.string.google_app_id = 2131820679;
            R.string.google_crash_reporting_api_key = 2131820680;
            R.string.google_storage_bucket = 2131820681;
            R.string.project_id = 2131820744;
        }
    }

    public static final class style {
        public static int Theme_LibertyCredit;

        private style() {
        }

        static {
            R.style.Theme_LibertyCredit = 2131886387;
        }
    }

    public static final class xml {
        public static int file_paths;

        private xml() {
        }

        static {
            R.xml.file_paths = 2132017152;
        }
    }
}
