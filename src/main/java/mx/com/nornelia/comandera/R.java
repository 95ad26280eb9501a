package mx.com.nornelia.comandera;

public final class R {

    private R(){}

    public static final class mipmap {
        private mipmap(){}
        public static int ic_launcher = 2131230720;
    }

    public static final class id {
        private id(){}
        public static int zxing_barcode_scanner = 2131034195;
    }

    public static final class layout {
        private layout(){}
        public static int capture_qr = 2131165184;
    }

    public static final class xml {
        private xml(){}
        public static int file_paths = 2131558400;
    }
}
