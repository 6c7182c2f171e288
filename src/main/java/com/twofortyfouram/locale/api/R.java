package com.twofortyfouram.locale.api;

public final class R {
    public static final class drawable {
        public static final int twofortyfouram_locale_ic_menu_dontsave = 2130838032;
        public static final int twofortyfouram_locale_ic_menu_help = 2130838033;
        public static final int twofortyfouram_locale_ic_menu_save = 2130838034;

        public drawable() {
        }
    }

    public static final class id {
        public static final int twofortyfouram_locale_menu_dontsave = 2131623946;
        public static final int twofortyfouram_locale_menu_help = 2131623947;
        public static final int twofortyfouram_locale_menu_save = 2131623948;

        public id() {
        }
    }

    public static final class integer {
        public static final int twofortyfouram_locale_maximum_blurb_length = 2131361792;

        public integer() {
        }
    }

    public static final class menu {
        public static final int twofortyfouram_locale_help_save_dontsave = 2131689472;

        public menu() {
        }
    }

    public static final class string {
        public static final int twofortyfouram_locale_breadcrumb_format = 2131165556;
        public static final int twofortyfouram_locale_breadcrumb_separator = 2131165557;
        public static final int twofortyfouram_locale_menu_dontsave = 2131165558;
        public static final int twofortyfouram_locale_menu_help = 2131165559;
        public static final int twofortyfouram_locale_menu_save = 2131165560;

        public string() {
        }
    }

    public static final class style {
        public static final int MotorolaListViewHackStyle = 2131427458;
        public static final int Theme_Locale_Dark = 2131427351;
        public static final int Theme_Locale_Dialog = 2131427352;
        public static final int Theme_Locale_Light = 2131427353;

        public style() {
        }
    }

    public R() {
    }
}
