/*
 * Holds one delivery instruction decoded from a JSON response with short keys, and carries it
 * between Android components as a Parcelable. Each of the three constructors first sets every
 * field to null, zero or an empty list. The JSON constructor then calls loadFromJSON, and the
 * Parcel constructor calls readFromParcel, which must read values in the same order that
 * writeToParcel writes them. Callers read the public fields directly or through the has... checks,
 * and isApprovedID tests an ID against the approved list. responseValid is set only by
 * loadFromJSON and is not written to the parcel.
 */
package com.evdaro.w.installer.delivery;

import android.os.Parcel;
import android.os.Parcelable;

import com.evdaro.id.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryRequest implements Parcelable
{
	// Json fields
	private static final String	JSON_FIELD_DELIVERY_ID = "id";
	/**
	 * Each key maps to one field. "t", "h" and "im" are read as integers, "i" as an array of
	 * strings, and the rest as strings.
	 */
	private static final String	JSON_FIELD_DELIVERY_TYPE = "t";
	private static final String	JSON_FIELD_URL = "u";
	private static final String	JSON_FIELD_ERROR_MSG = "e";
	private static final String JSON_FIELD_AUTHENTICATION_INSTRUCTIONS = "ai";
	private static final String JSON_FIELD_AUTHENTICATION_USER_LABEL = "au";
	private static final String JSON_FIELD_AUTHENTICATION_PASS_LABEL = "ap";
	private static final String JSON_FIELD_AUTHENTICATION_CREDENTIALS_USER = "cu";
	private static final String JSON_FIELD_AUTHENTICATION_CREDENTIALS_PASS = "cp";
	private static final String JSON_FIELD_AUTHENTICATION_CREDENTIALS_PIN = "p";
	private static final String JSON_FIELD_MODE_HANDS_FREE = "h";
	private static final String JSON_FIELD_MODE_INSTALL = "im";
	private static final String JSON_FIELD_APPROVED_IDS = "i";
	private static final String JSON_FIELD_PACK_ID = "pi";
	private static final String JSON_FIELD_PACK_TERMS = "pt";
	private static final String JSON_FIELD_PACK_NAME = "pn";
	
	
	// Valid delivery type
	public static final int     DELIVERY_TYPE_CATALOG_RSS = 0;
	/**
	 * deliveryType is stored as parsed and never checked against these values. Its default of 0
	 * equals DELIVERY_TYPE_CATALOG_RSS, so a response without "t" reads as that type.
	 */
	public static final int     DELIVERY_TYPE_PACK_URL = 1;
	public static final int     DELIVERY_TYPE_CATALOG_JSON = 2;
	public static final int     DELIVERY_TYPE_MANUAL = 3;
    public static final int     DELIVERY_TYPE_MAINTENANCE = 4;
	
	// Logger
	private	Logger log = Logger.getLogger(DeliveryRequest.class);

	// Response data
	public	boolean responseValid;
	/**
	 * Stays null until an "id" key is read; hasID tests exactly this.
	 */
	public	String	deliveryID;
	public	int 	deliveryType;
	public	String	url;
	public	String	errorMessage;
	public	String	authenticationInstructions;
	public	String	authenticationLabelUser;
	public	String	authenticationLabelPassword;
	public	String	authenticationCredentialsPassword;
	public	String	authenticationCredentialsUser;
	public	String  authenticationCredentialsPin;
	public	int		handsFree;
	public	int 	installMode;
	/**
	 * Not set by loadFromJSON and not written to the parcel, so it is null after either path.
	 */
	public	String	extra;
	/**
	 * Never null, because every constructor creates it empty. An empty list makes isApprovedID
	 * accept any ID.
	 */
	private	ArrayList<String> approvedIDs;
	public	String  packID;
	public	String  packTerm;
	public	String  packName;
	
	// Parcelable constructor that will create this object with the data parcel passed in
    public DeliveryRequest(Parcel in)
    {
        // The defaults must come before readFromParcel. responseValid and extra are not in the
        // parcel, and readStringList needs approvedIDs to exist before it can fill it.
        responseValid = false;
        deliveryID = null;
        deliveryType = 0;
        url = null;
        errorMessage = null;
        authenticationInstructions = null;
        authenticationLabelUser = null;
        authenticationLabelPassword = null;
        authenticationCredentialsPassword = null;
        authenticationCredentialsUser = null;
        authenticationCredentialsPin = null;
    	handsFree = 0;
    	installMode = 0;
    	extra = null;
    	approvedIDs = new ArrayList<String>();
    	packID = null;
    	packTerm = null;
    	packName = null;
    	
    	readFromParcel(in);
    }	

    // Empty constructors
    public DeliveryRequest()
    {
        // Gives a request with responseValid false; loadFromJSON can fill it later.
        responseValid = false;
        deliveryID = null;
        deliveryType = 0;
        url = null;
        errorMessage = null;
        authenticationInstructions = null;
        authenticationLabelUser = null;
        authenticationLabelPassword = null;
        authenticationCredentialsPassword = null;
        authenticationCredentialsUser = null;
        authenticationCredentialsPin = null;
    	handsFree = 0;
    	installMode = 0;
    	extra = null;
    	approvedIDs = new ArrayList<String>();
    	packID = null;
    	packTerm = null;
    	packName = null;
    }
    
    // Constructor for json text
    public DeliveryRequest(String jsonResponse)
    {
        responseValid = false;
        deliveryID = null;
        deliveryType = 0;
        url = null;
        errorMessage = null;
        authenticationInstructions = null;
        authenticationLabelUser = null;
        authenticationLabelPassword = null;
        authenticationCredentialsPassword = null;
        authenticationCredentialsUser = null;
        authenticationCredentialsPin = null;
    	handsFree = 0;
    	installMode = 0;
    	extra = null;
    	approvedIDs = new ArrayList<String>();
    	packID = null;
    	packTerm = null;
    	packName = null;

        // A null string skips parsing and keeps every default, so responseValid stays false.
        if (jsonResponse != null)
        {
            loadFromJSON(jsonResponse);
        }
    }

    /**
     * Walks the keys actually present instead of probing for each known key, so an absent key
     * leaves its field unchanged. Values assigned before a JSONException stay assigned even though
     * responseValid becomes false. Fields are overwritten, not reset, so a second call changes
     * only the keys present in the new text, and "i" entries are appended to the list already
     * held.
     */
    public void loadFromJSON(String jsonResponse)
    {
        try
        {
            JSONObject json = new JSONObject(jsonResponse);

            JSONArray nameArray = json.names();

            // org.json returns null names for an object with no keys, so "{}" counts as invalid
            // rather than as an empty valid request.
            if (nameArray == null)
            {
                responseValid = false;
                return;
            }

            for (int i = 0; i < nameArray.length(); i++)
            {
                String name = nameArray.getString(i);

                if (name.equalsIgnoreCase(JSON_FIELD_DELIVERY_ID))
                {
                    // getString also returns non-string values as text; for example, an id of 42
                    // becomes "42".
                    deliveryID = json.getString(JSON_FIELD_DELIVERY_ID);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_DELIVERY_TYPE))
                {
                    // getInt accepts a number or a numeric string such as "2". Anything else
                    // throws JSONException, which ends the scan and marks the response invalid.
                    deliveryType = json.getInt(JSON_FIELD_DELIVERY_TYPE);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_URL))
                {
                    url = json.getString(JSON_FIELD_URL);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_ERROR_MSG))
                {
                    errorMessage = json.getString(JSON_FIELD_ERROR_MSG);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_AUTHENTICATION_INSTRUCTIONS))
                {
                    authenticationInstructions = json.getString(JSON_FIELD_AUTHENTICATION_INSTRUCTIONS);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_AUTHENTICATION_USER_LABEL))
                {
                	authenticationLabelUser = json.getString(JSON_FIELD_AUTHENTICATION_USER_LABEL);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_AUTHENTICATION_PASS_LABEL))
                {
                	authenticationLabelPassword = json.getString(JSON_FIELD_AUTHENTICATION_PASS_LABEL);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_AUTHENTICATION_CREDENTIALS_USER))
                {
                	authenticationCredentialsUser = json.getString(JSON_FIELD_AUTHENTICATION_CREDENTIALS_USER);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_AUTHENTICATION_CREDENTIALS_PASS))
                {
                	authenticationCredentialsPassword = json.getString(JSON_FIELD_AUTHENTICATION_CREDENTIALS_PASS);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_AUTHENTICATION_CREDENTIALS_PIN))
                {
                    authenticationCredentialsPin = json.getString(JSON_FIELD_AUTHENTICATION_CREDENTIALS_PIN);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_MODE_HANDS_FREE))
                {
                	handsFree = json.getInt(JSON_FIELD_MODE_HANDS_FREE);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_MODE_INSTALL))
                {
                	installMode = json.getInt(JSON_FIELD_MODE_INSTALL);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_APPROVED_IDS))
                {
                	// Throws if "i" is not an array. Each element goes through getString, so
                	// [1,"a"] adds "1" and "a".
                	JSONArray jArray = json.getJSONArray(JSON_FIELD_APPROVED_IDS);
                	for (int indx = 0; indx < jArray.length(); indx++)
                	{	
                		approvedIDs.add(jArray.getString(indx));
                	}	
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_PACK_ID))
                {
                    packID = json.getString(JSON_FIELD_PACK_ID);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_PACK_TERMS))
                {
                	packTerm = json.getString(JSON_FIELD_PACK_TERMS);
                }
                else if (name.equalsIgnoreCase(JSON_FIELD_PACK_NAME))
                {
                	packName = json.getString(JSON_FIELD_PACK_NAME);
                }
                else
                {
                    // Unknown keys are only logged, so extra server fields do not invalidate the
                    // response.
                    log.d("****** UNKNOWN JSON NAME******* " + name + "\n");
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            responseValid = false;
            return;
        }

        // Reached only when every key was handled without a JSONException.
        responseValid = true;
    }    
    
    public boolean hasID()
    {
    	return (deliveryID != null);
    }

    public boolean hasAuthenticationHelp()
    {
    	// True when any of the three help texts is present; credentials are not considered.
    	if (authenticationInstructions != null || authenticationLabelPassword != null || authenticationLabelUser != null)
    		return true;
    	else
    		return false;
    }    
    
    public boolean hasAuthenticationInstructions()
    {
    	return (authenticationInstructions != null);
    }
    
    public boolean hasAuthenticationLabelUser()
    {
    	return (authenticationLabelUser != null);
    }
   
    public boolean hasAuthenticationLabelPassword()
    {
    	return (authenticationLabelPassword != null);
    }
    
    public boolean hasAuthenticationCredentials()
    {
    	// True if either the user or the password is present; the PIN is not counted.
    	return (authenticationCredentialsPassword != null || authenticationCredentialsUser != null);
    }

    public boolean hasAuthenticationCredentialsPassword()
    {
    	return authenticationCredentialsPassword != null;
    }

    public boolean hasAuthenticationCredentialsUser()
    {
    	return authenticationCredentialsUser != null;
    }

    public boolean isApprovedID(String checkID)
    {
    	// An empty list approves every ID; otherwise the match is exact through equals. With
    	// ["a","b"], "b" gives true and "B" gives false; with an empty list, "x" gives true.
    	return (approvedIDs.size() <= 0 || approvedIDs.indexOf(checkID) > -1);
    }
    
	@Override
	public int describeContents()
	{
		// 0 declares that no file descriptors travel in the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order here must be mirrored field by field in readFromParcel. Because responseValid
		// is not written, a copy rebuilt from the parcel reports false even when the original
		// parsed successfully.
		dest.writeString(deliveryID);
		dest.writeInt(deliveryType);
		dest.writeString(url);
		dest.writeString(errorMessage);
		dest.writeString(authenticationInstructions);
		dest.writeString(authenticationLabelUser);
		dest.writeString(authenticationLabelPassword);
		dest.writeString(authenticationCredentialsPassword);
		dest.writeString(authenticationCredentialsUser);
		dest.writeString(authenticationCredentialsPin);
		dest.writeInt(handsFree);
        dest.writeInt(installMode);
        dest.writeStringList(approvedIDs);
        dest.writeString(packID);
        dest.writeString(packTerm);
        dest.writeString(packName);
	}
    
    private void readFromParcel(Parcel in) 
    {
 		deliveryID = in.readString();
 		deliveryType = in.readInt();
 		url	= in.readString();
 		errorMessage = in.readString();
 		authenticationInstructions = in.readString();
		authenticationLabelUser = in.readString();
		authenticationLabelPassword = in.readString();
		authenticationCredentialsPassword = in.readString();
		authenticationCredentialsUser = in.readString();
        authenticationCredentialsPin = in.readString();
		handsFree = in.readInt();
        installMode = in.readInt();
        // Fills the list created by the constructor. This read must stay between installMode and
        // packID to match writeToParcel.
        in.readStringList(approvedIDs);
        packID = in.readString();
        packTerm = in.readString();
        packName = in.readString();
    }
    
    /**
     * Android finds this static field by name to rebuild instances; createFromParcel goes through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<DeliveryRequest> CREATOR = new Parcelable.Creator<DeliveryRequest>() 
    {
		@Override
		public DeliveryRequest createFromParcel(Parcel in) 
		{
			return new DeliveryRequest(in);
          }
      
		@Override
		public DeliveryRequest[] newArray(int size) 
		{
			return new DeliveryRequest[size];
          }
    };	
		
	public String toDebugString()
    {
		// Builds a multi-line dump of the parsed fields, including credentials and the PIN. It
		// omits responseValid and extra.
		StringBuffer sb = new StringBuffer();
		
		sb.append(" -----DeliveryRequest-------\n");
 		sb.append("  deliveryID=" + deliveryID + "\n");
 		sb.append("  deliveryType=" + deliveryType + "\n");
 		sb.append("  url=" + url + "\n");
 		sb.append("  errorMessage=" + errorMessage + "\n");
 		sb.append("  authenticationInstructions=" + authenticationInstructions + "\n");
 		sb.append("  authenticationLabelUser=" + authenticationLabelUser + "\n");
 		sb.append("  authenticationLabelPassword=" + authenticationLabelPassword + "\n");
 		sb.append("  authenticationCredentialsPassword=" + authenticationCredentialsPassword + "\n");
 		sb.append("  authenticationCredentialsUser=" + authenticationCredentialsUser + "\n");
        sb.append("  authenticationCredentialsPin=" + authenticationCredentialsPin + "\n");
 		sb.append("  handsFree=" + handsFree + "\n");
        sb.append("  installMode=" + installMode + "\n");
        sb.append("  approvedIDs=" + approvedIDs.toString() + "\n");
        sb.append("  packID=" + packID + "\n");
        sb.append("  packName=" + packName + "\n");
        sb.append("  packTerm=" + packTerm + "\n");
 		
 		return sb.toString();
    }    
     	
}
