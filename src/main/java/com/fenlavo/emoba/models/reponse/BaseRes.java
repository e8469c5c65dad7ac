package com.fenlavo.emoba.models.reponse;

/**
 * Fields every server response may carry, filled by Gson: result text (for example "ok"), error
 * text and a message.
 */
public class BaseRes {
    public String result;
    public String error;
    public String msg;
}
