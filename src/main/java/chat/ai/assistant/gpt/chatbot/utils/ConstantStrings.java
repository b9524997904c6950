/*
 * Hands out string constants through static getters and keeps no fields, so each value is produced
 * again on every call and no call order matters. The thirty-eight numbered getters pass a fixed
 * literal to ImageUtils.decode and return whatever it gives back. The named getters return the
 * JSON key names and the header name used when a chat request is assembled. Callers pick a value
 * by method name alone, so renumbering or reordering the numbered getters changes which text each
 * caller receives.
 */
package chat.ai.assistant.gpt.chatbot.utils;

public class ConstantStrings {
    /**
     * Nothing is cached here: each call repeats the ImageUtils.decode work, so code that reads one
     * of these texts in a loop or a frequently run path should keep the result in a local
     * variable.
     */
    public static String getDecodedText01(){return ImageUtils.decode("");}
    public static String getDecodedText02(){return ImageUtils.decode("");}
    public static String getDecodedText03(){return ImageUtils.decode("");}
    public static String getDecodedText04(){return ImageUtils.decode("");}
    public static String getDecodedText05(){return ImageUtils.decode("");}
    public static String getDecodedText06(){return ImageUtils.decode("");}
    public static String getDecodedText07(){return ImageUtils.decode("");}
    public static String getDecodedText08(){return ImageUtils.decode("");}
    public static String getDecodedText09(){return ImageUtils.decode("");}
    public static String getDecodedText10(){return ImageUtils.decode("");}
    public static String getDecodedText11(){return ImageUtils.decode("");}
    public static String getDecodedText12(){return ImageUtils.decode("");}
    public static String getDecodedText13(){return ImageUtils.decode("");}
    public static String getDecodedText14(){return ImageUtils.decode("");}
    public static String getDecodedText15(){return ImageUtils.decode("");}
    public static String getDecodedText16(){return ImageUtils.decode("");}
    public static String getDecodedText17(){return ImageUtils.decode("");}
    public static String getDecodedText18(){return ImageUtils.decode("");}
    public static String getDecodedText19(){return ImageUtils.decode("");}
    public static String getDecodedText20(){return ImageUtils.decode("");}
    public static String getDecodedText21(){return ImageUtils.decode("");}
    public static String getDecodedText22(){return ImageUtils.decode("");}
    public static String getDecodedText23(){return ImageUtils.decode("");}
    public static String getDecodedText24(){return ImageUtils.decode("");}
    public static String getDecodedText25(){return ImageUtils.decode("");}
    public static String getDecodedText26(){return ImageUtils.decode("");}
    public static String getDecodedText27(){return ImageUtils.decode("");}
    public static String getDecodedText28(){return ImageUtils.decode("");}
    public static String getDecodedText29(){return ImageUtils.decode("");}
    public static String getDecodedText30(){return ImageUtils.decode("");}
    public static String getDecodedText31(){return ImageUtils.decode("");}
    public static String getDecodedText32(){return ImageUtils.decode("");}
    public static String getDecodedText33(){return ImageUtils.decode("");}
    public static String getDecodedText34(){return ImageUtils.decode("");}
    public static String getDecodedText35(){return ImageUtils.decode("");}
    public static String getDecodedText36(){return ImageUtils.decode("");}
    public static String getDecodedText37(){return ImageUtils.decode("");}
    public static String getDecodedText38(){return ImageUtils.decode("");}

    // JSON keys of the chat request and the name of its auth header.
    public static String getAssistantIdKey(){return "assistant_id";}
    /**
     * Unlike the numbered getters above, these return their literals directly without decoding, so
     * each key must match exactly the name the receiving side expects, including case and
     * underscores.
     */
    public static String getRequestIdKey(){return "request_id";}
    public static String getClientInfoKey(){return "client_info";}
    public static String getModelKey(){return "model";}
    public static String getStreamKey(){return "stream";}
    public static String getMessagesKey(){return "messages";}
    public static String getBodyKey(){return "body";}
    public static String getChecksumKey(){return "checksum";}
    /**
     * Standard HTTP header name; this getter supplies only the name, not the header's value.
     */
    public static String getAuthHeaderName(){return "Authorization";}
}
