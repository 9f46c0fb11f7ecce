/*
 * Value holder for one call read from a server frame: three integer codes, the text to show and a
 * formatted date string. Values are set only by the five-argument constructor and read back
 * through getters.
 */
package com.talvirex.dev1.clientserenity;

public class Call {

    /**
     * The no-argument constructor leaves these defaults of -1 and empty strings.
     */
    private int serviceOwner = -1;
    private int radioCode = -1;
    private int callType = -1;
    private String message = "";
    private String date = "";

    @SuppressWarnings("unused")
    public Call() {
        super();
    }

    public Call(int serviceOwner, int radioCode, int callType, String message, String date) {
        this();
        this.serviceOwner = serviceOwner;
        this.radioCode = radioCode;
        this.callType = callType;
        this.message = message;
        this.date = date;
    }


    public int getServiceOwner() {
        return serviceOwner;
    }

    public int getRadioCode() {
        return radioCode;
    }

    public int getCallType() {
        return callType;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }
}
