package dev.callavan.app;

/**
 * The parent class of the various resources generated. This file only contains constants, no
 * methods/variable.
 */
public final class R{

    /**
     * The parent class of all the color ints generated.
     */
    public static final class color {

        public static int bg = 2130903042;
        public static int lime = 2130903045;
        public static int pink = 2130903048;

        private color() {}
    }
    /**
     * The parent class of all the drawable ints generated.
     */
    public static final class drawable {

        public static int ic_home = 2131034118;
        public static int ic_stat = 2131034119;

        private drawable() {}
    }
    /**
     * The parent class of all the mipmap ints generated.
     */
    public static final class mipmap {

        public static int ic_launcher = 2131296256;

        private mipmap() {}
    }
    /**
     * The parent class of all the style ints generated.
     */
    public static final class style {

        public static int Theme_CallaVan = 2131427333;

        private style() {}
    }
    private R() {}
}
