package ly.warp.sdk.io.models;

import java.util.ArrayList;

/**
 * The customer's state that the host app hands over through
 * WarplyManagerHelper.saveCustomerState, filled with its setters, and that the SDK sends on to the
 * server's integration call.
 */
public class CustomerStateModel {

    /**
     * Both flags start false, and guid starts as "", so an untouched model sends defaults rather
     * than nulls.
     */
    private boolean nonTelco = false;
    private boolean acceptedConsent = false;
    private String guid = "";
    /**
     * Starts empty, not null. The getter hands out this same list, and the setter keeps the list
     * given, null included.
     */
    private ArrayList<String> msisdnList = new ArrayList<>();

    public CustomerStateModel() {
    }

    public boolean isNonTelco() {
        return nonTelco;
    }

    public void setNonTelco(boolean nonTelco) {
        this.nonTelco = nonTelco;
    }

    public boolean isAcceptedConsent() {
        return acceptedConsent;
    }

    public void setAcceptedConsent(boolean acceptedConsent) {
        this.acceptedConsent = acceptedConsent;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public ArrayList<String> getMsisdnList() {
        return msisdnList;
    }

    public void setMsisdnList(ArrayList<String> msisdnList) {
        this.msisdnList = msisdnList;
    }

}
