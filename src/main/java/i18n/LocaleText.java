package i18n;

import java.util.Locale;

public abstract class LocaleText {
    /**
     * Chinese text when the default locale's language is Chinese, otherwise the English text.
     */
    public static String select(String zh, String en) {
        return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage()) ? zh : en;
    }
}
