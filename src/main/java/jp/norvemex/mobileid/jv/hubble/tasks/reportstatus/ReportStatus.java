/*
 * Serializable record of one status report: a type label, pack and content ids, a numeric status
 * code, version, timestamp, time-zone offset and free log text, filled through plain getters and
 * setters. Equality and hashing cover only the type, ids, code, version and log text, so two
 * reports that differ only in their time fields compare equal.
 */
package jp.norvemex.mobileid.jv.hubble.tasks.reportstatus;

import java.io.Serializable;

public class ReportStatus implements Serializable {
    
	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 935301511247864502L;
	
	private String type;
	private String pckId;
	private int statusCode;
	private String ver;
	private String timestamp;
	private int rawOffSet;
	private String cntId;
	/**
	 * Starts as an empty string rather than null, so a fresh report has non-null log text until
	 * setLogTxt(null) is called.
	 */
	private String logTxt = "";
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getPckId() {
		return pckId;
	}
	public void setPckId(String pckId) {
		this.pckId = pckId;
	}
	public String getCntId() {
		return cntId;
	}
	public void setCntId(String cntId) {
		this.cntId = cntId;
	}
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getLogTxt() {
		return logTxt;
	}
	public void setLogTxt(String logTxt) {
		this.logTxt = logTxt;
	}
	public int getRawOffSet() {
		return rawOffSet;
	}
	public void setRawOffSet(int rawOffSet) {
		this.rawOffSet = rawOffSet;
	}
	
    @Override
    public String toString() {
        return "ReportStatus [type=" + type + ", pckId=" + pckId + ", cntId="
                + cntId + ", ver=" + ver + ", statusCode=" + statusCode + ", timestamp="
                + timestamp + ", rawOffSet=" + rawOffSet + ", logTxt=" + logTxt
                + "]";
    }
    
	/**
	 * Mixes the fields with the multiply-by-31 scheme over the same set of fields equals compares;
	 * timestamp and rawOffSet are left out, which lets a HashSet hold only one of several
	 * otherwise identical reports.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cntId == null) ? 0 : cntId.hashCode());
		result = prime * result + ((logTxt == null) ? 0 : logTxt.hashCode());
		result = prime * result + ((pckId == null) ? 0 : pckId.hashCode());
		result = prime * result + statusCode;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((ver == null) ? 0 : ver.hashCode());
		return result;
	}
	/**
	 * Requires exactly the same class, then compares each included field, treating two nulls as
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ReportStatus other = (ReportStatus) obj;
		if (cntId == null) {
			if (other.cntId != null)
				return false;
		} else if (!cntId.equals(other.cntId))
			return false;
		if (logTxt == null) {
			if (other.logTxt != null)
				return false;
		} else if (!logTxt.equals(other.logTxt))
			return false;
		if (pckId == null) {
			if (other.pckId != null)
				return false;
		} else if (!pckId.equals(other.pckId))
			return false;
		if (statusCode != other.statusCode)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (ver == null) {
			if (other.ver != null)
				return false;
		} else if (!ver.equals(other.ver))
			return false;
		return true;
	}
	
	
}
