package ly.warp.sdk.io.models;

/**
 * Posted on the EventBus for a questionnaire event of the campaign web view ("closeArtwork",
 * "addUserTag"), with the event's parameter, such as the tag.
 */
public class QuestionnaireEventModel {

    /**
     * Both fields start as "" rather than null, so a listener reading an unset event gets an empty
     * name and parameter.
     */
    private String name = "";
    private String parameter = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

}
