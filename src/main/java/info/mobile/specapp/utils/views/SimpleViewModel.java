/*
 * Holds one settings row: the text that names both the label resource and the tag, the switch
 * state, and whether the info button shows.
 */
package info.mobile.specapp.utils.views;

public class SimpleViewModel {
    private String simpleText;
    private Boolean simpleSwitch;
    private Boolean simpleMoreInfo;

    /**
     * Arguments come in the order text, more-info, switch, which differs from the field order.
     * SimpleViewHolder reads the switch state only for the "politica_privacidad" row.
     */
    public SimpleViewModel(String simpleText, Boolean simpleMoreInfo, Boolean simpleSwitch) {
        this.setSimpleText(simpleText);
        this.setSimpleSwitch(simpleSwitch);
        this.setSimpleMoreInfo(simpleMoreInfo);
    }

    public String getSimpleText() {
        return simpleText;
    }
    public Boolean getSimpleSwitch() { return simpleSwitch; }
    public Boolean getSimpleMoreInfo() { return simpleMoreInfo; }

    public void setSimpleText(String simpleText) {
        this.simpleText = simpleText;
    }
    public void setSimpleSwitch(Boolean simpleSwitch) { this.simpleSwitch = simpleSwitch; }
    public void setSimpleMoreInfo(Boolean simpleMoreInfo) { this.simpleMoreInfo = simpleMoreInfo; }
}
