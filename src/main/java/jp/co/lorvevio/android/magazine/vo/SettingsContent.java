/*
 * Holds one row of a settings list: its label, whether it is shown as a Label or Content row, the
 * Action it triggers, and an anchor flag. Values are set once by the constructor and only read
 * afterwards through final getters.
 */
package jp.co.lorvevio.android.magazine.vo;

public class SettingsContent {

    private String mLabel;
    private Pattern mPattern;
    private Action mAction;
    private boolean mAnchor;

    public static enum Pattern {
        Label,
        Content
    }

    public static enum Action {
        APPVER,
        COMMERCE,
        CONTACT,
        LICENSE,
        OFFICIAL,
        OTHER,
        PRIVACY,
        RATEAPP,
        USERAGREEMENT
    }

    /**
     * No argument is checked, so a null label, pattern or action is stored as given.
     */
    public SettingsContent(String label, Pattern pattern, Action action, boolean anchor) {
        this.mLabel = label;
        this.mPattern = pattern;
        this.mAction = action;
        this.mAnchor = anchor;
    }

    public final String getLabel() {
        return mLabel;
    }

    public final Pattern getPattern() {
        return mPattern;
    }

    public final Action getAction() {
        return mAction;
    }

    public final boolean isAnchor() {
        return this.mAnchor;
    }

}
