/*
 * Holds the outcome of analysing one sample: the action, the classification, an error code, a
 * detection id, category and type, the signature bytes behind a detection, and two tri-state
 * flags. It can be sent across processes as a Parcelable or filled from a string-keyed map. The
 * no-arg and Parcel constructors both call reset() first, so the fields start from fixed defaults
 * before readFromParcel overwrites them. writeToParcel and readFromParcel must keep the same field
 * order, because the parcel carries no keys. fromMap is a separate path that replaces the fields
 * from a map built elsewhere.
 */
package com.syvetra.engine.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvetra.pandaavapi.datamodel.IAnalysisResult;
import com.syvetra.pandaavapi.datamodel.eResultAction;
import com.syvetra.pandaavapi.datamodel.eResultClassification;
import com.syvetra.pandaavapi.datamodel.eResultErrorCode;

import java.util.Map;

public class AnalysisResult implements IAnalysisResult {

    /**
     * Android finds this static field by the name CREATOR when rebuilding instances;
     * createFromParcel delegates to the Parcel constructor, and newArray only allocates an empty
     * array.
     */
    public static final Parcelable.Creator<AnalysisResult> CREATOR = new Parcelable.Creator<AnalysisResult>() {
        @Override
        public AnalysisResult createFromParcel(Parcel parcel) {
            return new AnalysisResult(parcel);
        }

        @Override
        public AnalysisResult[] newArray(int size) {
            return new AnalysisResult[size];
        }
    };
    //-------------------------------------------------
    // Class members
    //-------------------------------------------------
    private eResultAction action;
    private eResultClassification classification;
    private int detectionId;
    private eResultErrorCode errorCode;
    /**
     * Null means there is no signature. A zero-length array does not survive a parcel round trip:
     * the writer then emits length 0, and the reader leaves the field null.
     */
    private byte[] detectionElementSign;
    /**
     * Tri-state: null means unknown. The parcel encodes null as -1, true as 1 and false as 0;
     * analyzedByRemoteTech below uses the same scheme.
     */
    private Boolean communicationError;
    private Boolean analyzedByRemoteTech;
    private int detectionCategory;
    private int detectionType;

    @Override
    public int describeContents() {
        return 0;
    }

    public AnalysisResult() {
        reset();
    }

    /**
     * The defaults describe a sample that has not been analysed: ignore, unknown class, generic
     * error and both flags unknown. detectionId is not set here, so on construction it keeps the
     * Java default of 0.
     */
    private void reset() {
        action = eResultAction.ACTION_IGNORE;
        classification = eResultClassification.CLASS_UNKNOWN;
        errorCode = eResultErrorCode.ERRORCODE_GENERIC_ERROR;
        detectionElementSign = null;
        communicationError = null;
        analyzedByRemoteTech = null;
        detectionCategory = 0;
        detectionType= 0;
    }

    //-------------------------------------------------
    // Parcelable implementation
    //-------------------------------------------------
    public AnalysisResult(Parcel parcel) {
        // reset runs before reading so that the sign stays null when the parcel records no sign,
        // since readFromParcel only assigns the sign when the length is positive.
        reset();
        readFromParcel(parcel);
    }

    private void readFromParcel(Parcel parcel) {
        int tmpInt;

        // Enum fields travel as their names. valueOf throws IllegalArgumentException for a name
        // this build does not define, so the sender and receiver need matching enum constants.
        action = eResultAction.valueOf(parcel.readString());
        classification = eResultClassification.valueOf(parcel.readString());
        this.detectionId = parcel.readInt();

        this.detectionCategory = parcel.readInt();
        this.detectionType= parcel.readInt();

        errorCode = eResultErrorCode.valueOf(parcel.readString());

        communicationError = null; // Initialized to "unknown"
        // Any value other than -1 or 1 becomes false, so 0 and, for example, 2 both read as false.
        if ((tmpInt = parcel.readInt()) != -1) { // != -1 means is known
            communicationError = (tmpInt == 1?true:false);
        }
        analyzedByRemoteTech = null; // Initialized to "unknown"
        if ((tmpInt = parcel.readInt()) != -1) { // != -1 means is known
            analyzedByRemoteTech = (tmpInt == 1?true:false);
        }

        // The writer puts this length before writeByteArray, which lets the reader size the array
        // first; a length of 0 leaves the field null.
        if ((tmpInt = parcel.readInt()) > 0) { // > 0 means there is a sign
            detectionElementSign = new byte[tmpInt];
            parcel.readByteArray(detectionElementSign);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The writes here must keep the order that readFromParcel reads: action, classification,
        // id, category, type, error code, the two tri-state flags, then the sign.
        parcel.writeString(action.name());
        parcel.writeString(classification.name());
        parcel.writeInt(this.detectionId);

        parcel.writeInt(this.detectionCategory);
        parcel.writeInt(this.detectionType);

        parcel.writeString(errorCode.name());

        if (communicationError != null) { // null means "don't know"
            parcel.writeInt(communicationError?1:0);
        } else { // -1 means "don't know"
            parcel.writeInt(-1);
        }
        if (analyzedByRemoteTech != null) { // null means "don't know"
            parcel.writeInt(analyzedByRemoteTech?1:0);
        } else { // -1 means "don't know"
            parcel.writeInt(-1);
        }
        if (detectionElementSign != null) {
            // If a sign is set, write the size and content of the byte array
            parcel.writeInt(detectionElementSign.length);
            parcel.writeByteArray(detectionElementSign);
        } else {
            // If there is no sign just write a 0.
            parcel.writeInt(0);
        }
    }

    //-------------------------------------------------
    // Public methods
    //-------------------------------------------------
    /**
     * Returns the classification of the object
     * @return           eResultClassification
     */
    @Override
    public eResultClassification getClassification() {
        return classification;
    }

    /**
     * Sets the classification of the object
     * @param classification  eResultClassification
     */
    @Override
    public void setClassification(eResultClassification classification)  {
        this.classification = classification;
    }

    /**
     * Returns the action of the object
     * @return           eResultAction
     */
    @Override
    public eResultAction getAction() {
        return action;
    }

    /**
     * Sets the action of the object
     * @param action  eResultAction
     */
    @Override
    public void setAction(eResultAction action)  {
        this.action = action;
    }

    /**
     * Returns the DetectionId of the object
     * @return           int
     */
    @Override
    public int getDetectionId() {
        return detectionId;
    }

    /**
     * Sets the DetectionId of the object
     * @param detectionId  int
     */
    @Override
    public void setDetectionId(int detectionId)  {
        this.detectionId = detectionId;
    }

    /**
     * Returns the final error code
     * @return           eResultErrorCode
     */
    @Override
    public eResultErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the error code
     * @param  errorCode  eResultErrorCode
     */
    @Override
    public void setErrorCode(eResultErrorCode errorCode)  {
        this.errorCode = errorCode;
    }

    @Override
    public boolean isDetection() {
        // Only CLASS_MALWARE counts as a detection; any other classification, including the
        // CLASS_UNKNOWN set by reset, returns false.
        return (classification == eResultClassification.CLASS_MALWARE);
    }

    /**
     * Returns the element that caused the detection
     * @return byte[]
     */
    @Override
    public byte[] getDetectionElementSign() {
        // Returns the held array itself, so changes the caller makes to it are seen by this
        // object.
        return detectionElementSign;
    }

    /**
     * Sets the element that caused the detection
     * @param detectionElementSign  byte[]
     */
    @Override
    public void setDetectionElementSign(byte[] detectionElementSign) {
        this.detectionElementSign = detectionElementSign;
    }

    @Override
    public void fromMap(Map<String, Object> rhs) {
        // The object-typed fields are overwritten even when their key is absent, which leaves them
        // null, while the three int fields keep their previous values when their key is missing.
        // For example, a map holding only DetectionId 7 sets the id to 7 and sets the action,
        // classification, error code, sign and both flags to null. A value of the wrong type
        // throws ClassCastException.
        this.action = (eResultAction)rhs.get("ResultAction");
        this.classification = (eResultClassification)rhs.get("ResultClassification");
        Integer tmpInt =  (Integer)rhs.get("DetectionId");
        if (tmpInt != null) {
            this.detectionId = tmpInt;
        }
        this.errorCode = (eResultErrorCode)rhs.get("ResultErrorCode");
        this.detectionElementSign = (byte[])rhs.get("DetectedSignature");
        this.communicationError = (Boolean)rhs.get("CommunicationError");
        this.analyzedByRemoteTech = (Boolean)rhs.get("AnalyzedByRemoteTech");
        tmpInt = (Integer)rhs.get("MalwareCategory");
        if (tmpInt != null) {
            this.detectionCategory = tmpInt;
        }
        tmpInt = (Integer)rhs.get("MalwareType");
        if (tmpInt != null) {
            this.detectionType = tmpInt;
        }
    }

    @Override
    public Boolean hasCommunicationError() {
        return communicationError;
    }

    @Override
    public Boolean getAnalyzedByRemoteTech() {
        return analyzedByRemoteTech;
    }

    @Override
    public int getDetectionCategory() {
        return detectionCategory;
    }

    @Override
    public void setDetectionCategory(int detectionCategory)  {
        this.detectionCategory = detectionCategory;
    }

    @Override
    public int getDetectionType() {
        return detectionType;
    }

    @Override
    public void setDetectionType(int detectionType)  {
        this.detectionType = detectionType;
    }
}
