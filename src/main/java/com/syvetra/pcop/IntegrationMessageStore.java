/*
 * Stores nine message strings so ksoap2 can serialize them through its KvmSerializable interface,
 * one string per MessageType constant. Callers set a message with setMessage, which forwards to
 * setProperty by ordinal. The serializer reads the count, then each property's name and type, then
 * each value, through the interface methods. All three switch statements map an index to a
 * constant with fromOrdinal, so the enum order, MESSAGE_COUNT and the set of fields must stay in
 * step.
 */
package com.syvetra.pcop;

import java.util.Hashtable;

/**
 * Holds one string per MessageType. The property methods address these strings by the type's
 * ordinal.
 */
public class IntegrationMessageStore implements org.ksoap2.serialization.KvmSerializable {

    /**
     * Equals the number of MessageType constants, so getPropertyCount tells the serializer to use
     * indexes 0 through 8; a constant added without raising this count gets no index in that
     * range.
     */
    private static int MESSAGE_COUNT = 9;

    /**
     * Declaration order fixes each constant's ordinal, and that ordinal is the property index: for
     * example CheckPolicy is 0, ValidateUser is 3 and ValidateUserInstall is 8. Reordering the
     * constants changes which index each message is serialized under.
     */
    public enum MessageType {
        CheckPolicy,
        IntegrationMessageInstall,
        SendStateInfo,
        ValidateUser,
        SendReportInfo,
        SendEventInfo,
        CheckPolicyInstall,
        StateInfoInstall,
        ValidateUserInstall;

        /**
         * values() builds a new array on every call, so it is cached once here. An index outside 0
         * to 8 throws ArrayIndexOutOfBoundsException inside fromOrdinal, before any switch runs.
         */
        private static  MessageType[] allValues = values();
        public static MessageType fromOrdinal(int n) {return allValues[n];}
    };

    // KvmSerializable interface implementation
    private String CheckPolicy = "";
    /**
     * All fields start empty, so getProperty returns "" for a message that was never set.
     */
    private String IntegrationMessageInstall = "";
    private String SendStateInfo = "";
    private String ValidateUser = "";
    private String SendReportInfo = "";
    private String SendEventInfo = "";
    private String CheckPolicyInstall = "";
    private String StateInfoInstall = "";
    private String ValidateUserInstall = "";


    /**
     * Always reports MESSAGE_COUNT, whether or not any message has been set.
     */
    @Override
    public int getPropertyCount() { return MESSAGE_COUNT; }

    @Override
    public void getPropertyInfo(int i, Hashtable hashtable, org.ksoap2.serialization.PropertyInfo soapObject) {
        // Each case assigns the same constant to type and the type's own name, spelled as in the
        // enum, to name.
        switch (MessageType.fromOrdinal(i)){
            case CheckPolicy:
                soapObject.type = org.ksoap2.serialization.PropertyInfo.STRING_CLASS;
                soapObject.name = "CheckPolicy";
                break;
            case IntegrationMessageInstall:
                soapObject.type = org.ksoap2.serialization.PropertyInfo.STRING_CLASS;
                soapObject.name = "IntegrationMessageInstall";
                break;
            case SendStateInfo:
                soapObject.type = org.ksoap2.serialization.PropertyInfo.STRING_CLASS;
                soapObject.name = "SendStateInfo";
                break;
            case ValidateUser:
                soapObject.type = org.ksoap2.serialization.PropertyInfo.STRING_CLASS;
                soapObject.name = "ValidateUser";
                break;
            case SendReportInfo:
                soapObject.type = org.ksoap2.serialization.PropertyInfo.STRING_CLASS;
                soapObject.name = "SendReportInfo";
                break;
            case SendEventInfo:
                soapObject.type = org.ksoap2.serialization.PropertyInfo.STRING_CLASS;
                soapObject.name = "SendEventInfo";
                break;
            case CheckPolicyInstall:
                soapObject.type = org.ksoap2.serialization.PropertyInfo.STRING_CLASS;
                soapObject.name = "CheckPolicyInstall";
                break;
            case StateInfoInstall:
                soapObject.type = org.ksoap2.serialization.PropertyInfo.STRING_CLASS;
                soapObject.name = "StateInfoInstall";
                break;
            case ValidateUserInstall:
                soapObject.type = org.ksoap2.serialization.PropertyInfo.STRING_CLASS;
                soapObject.name = "ValidateUserInstall";
                break;
            default:
                break;
        }
    }

    /**
     * Reuses the index-based setter, so setting by enum and setting by index store into the same
     * field.
     */
    public void setMessage(MessageType type, String value){
        setProperty(type.ordinal(),value);
    }

    @Override
    public void setProperty(int i, Object o) {
        // Stores o.toString(), so any object is kept as its text. A null o throws
        // NullPointerException and leaves the field unchanged.
        switch (MessageType.fromOrdinal(i)){
            case CheckPolicy:
                CheckPolicy = o.toString();
                break;
            case IntegrationMessageInstall:
                IntegrationMessageInstall = o.toString();
                break;
            case SendStateInfo:
                SendStateInfo = o.toString();
                break;
            case ValidateUser:
                ValidateUser = o.toString();
                break;
            case SendReportInfo:
                SendReportInfo = o.toString();
                break;
            case SendEventInfo:
                SendEventInfo = o.toString();
                break;
            case CheckPolicyInstall:
                CheckPolicyInstall = o.toString();
                break;
            case StateInfoInstall:
                StateInfoInstall = o.toString();
                break;
            case ValidateUserInstall:
                ValidateUserInstall = o.toString();
                break;
           default:
                break;
        }
    }

    @Override
    public Object getProperty(int i) {
        // Every constant has its own case, so result stays null only for a constant that has no
        // case here. Otherwise the stored string is returned, which is "" until that message is
        // set.
        Object result = null;
        switch (MessageType.fromOrdinal(i)){
            case CheckPolicy:
                result = CheckPolicy;
                break;
            case IntegrationMessageInstall:
                result = IntegrationMessageInstall;
                break;
            case SendStateInfo:
                result = SendStateInfo;
                break;
            case ValidateUser:
                result = ValidateUser;
                break;
            case SendReportInfo:
                result = SendReportInfo;
                break;
            case SendEventInfo:
                result = SendEventInfo;
                break;
            case CheckPolicyInstall:
                result = CheckPolicyInstall;
                break;
            case StateInfoInstall:
                result = StateInfoInstall;
                break;
            case ValidateUserInstall:
                result = ValidateUserInstall;
                break;
            default:
                break;
        }
        return result;
    }

}
