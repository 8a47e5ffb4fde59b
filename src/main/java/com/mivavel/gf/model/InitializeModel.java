/*
 * Groups six values that describe a client: a type code, model, OS version and release strings, a
 * build number and an identifier. It carries no status fields. Its only behaviour is its
 * constructors and its getter and setter pairs, so callers fill it either all at once or step by
 * step.
 */
package com.mivavel.gf.model;

public class InitializeModel {

    private int clientType;
    private String clientModel;
    private String osVersions;
    private String releaseVersion;
    private int buildVersion;
    private String clientID;

    /**
     * Copies each argument into the matching field without checks, so null or empty strings and
     * negative numbers are kept as passed.
     */
    public InitializeModel(int clientType, String clientModel, String osVersions,
                           String releaseVersion, int buildVersion, String clientID) {
        this.clientType = clientType;
        this.clientModel = clientModel;
        this.osVersions = osVersions;
        this.releaseVersion = releaseVersion;
        this.buildVersion = buildVersion;
        this.clientID = clientID;
    }

    /**
     * Fields keep the Java defaults until their setters run: 0 for clientType and buildVersion,
     * null for the strings.
     */
    public InitializeModel() {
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
