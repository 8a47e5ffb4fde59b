/*
 * Mutable holder for six values that describe a client: an int type code, model, OS and release
 * strings, an int build number and a client identifier. It does not extend Status. Its only
 * behaviour is its constructors and accessors, so an instance can be built in one call or field by
 * field through setters.
 */
package com.mivavel.gf.model;

public class InitModel {
    private int clientType;
    private String clientModel;
    private String osVersions;
    private String releaseVersion;
    private int buildVersion;
    private String clientID;

    /**
     * Arguments are stored in the order given with no checks, so null strings and negative numbers
     * are kept as they are.
     */
    public InitModel(int clientType, String clientModel, String osVersions,
                     String releaseVersion, int buildVersion, String clientID) {
        this.clientType = clientType;
        this.clientModel = clientModel;
        this.osVersions = osVersions;
        this.releaseVersion = releaseVersion;
        this.buildVersion = buildVersion;
        this.clientID = clientID;
    }

    /**
     * Leaves the ints at 0 and the strings at null until the setters are called.
     */
    public InitModel() {
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public String getClientModel() {
        return clientModel;
    }

    public void setClientModel(String clientModel) {
        this.clientModel = clientModel;
    }

    public String getOsVersions() {
        return osVersions;
    }

    public void setOsVersions(String osVersions) {
        this.osVersions = osVersions;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    public int getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(int buildVersion) {
        this.buildVersion = buildVersion;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }
}
