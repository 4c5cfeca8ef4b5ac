/*
 * Holds a linked account's profile details in private fields with plain getters and setters, and
 * converts to and from LCLinkedAccountProfileVO by copying each field one to one. fromLCVO fills
 * this object from a source instance, and toLCVO builds a new instance from the current values, so
 * reading, editing and writing back keeps the fields the caller did not touch. Strings and the
 * Date are copied by reference, so both objects share the same Date instance until one side
 * replaces it.
 */
package com.nordenia.leaplibrary.api.vo;

import com.nordenia.leaplibrary.impl.communications.vo.LCLinkedAccountProfileVO;

import java.util.Date;

/**
 * The linked account profile value object.
 * 
 *
 */
public class LinkedAccountProfileVO {

    /**
     * All fields start as null until they are set or filled by fromLCVO.
     */
    private String alternativeEmail;

    private String avatarAlias;

    private String country;

    private String department;

    private String employeeNumber;

    private String gTalk;

    private String liveMSN;

    private String mailingAddress;

    private String mobileWorkPhone;

    private String office;

    private String photo;

    private String skype;

    private String supervisor;

    private String title;

    private String twitter;

    /**
     * The only field that is not a String; because Date is mutable and the getter and setter pass
     * the same reference, changes made to the returned object show up here too.
     */
    private Date updatedAt;

    private String workPhone;

    private String yahoo;

    /**
     * Setters store values as given, including null, with no validation or trimming.
     */
    public void setAlternativeEmail(String alternativeEmail) {
        this.alternativeEmail = alternativeEmail;
    }

    public String getAlternativeEmail() {
        return alternativeEmail;
    }

    public void setAvatarAlias(String avatarAlias) {
        this.avatarAlias = avatarAlias;
    }

    public String getAvatarAlias() {
        return avatarAlias;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDepartment() {
        return department;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setGTalk(String gTalk) {
        this.gTalk = gTalk;
    }

    public String getGTalk() {
        return gTalk;
    }

    public void setLiveMSN(String liveMSN) {
        this.liveMSN = liveMSN;
    }

    public String getLiveMSN() {
        return liveMSN;
    }

    public void setMailingAddress(String mailingAddress) {
        this.mailingAddress = mailingAddress;
    }

    public String getMailingAddress() {
        return mailingAddress;
    }

    public void setMobileWorkPhone(String mobileWorkPhone) {
        this.mobileWorkPhone = mobileWorkPhone;
    }

    public String getMobileWorkPhone() {
        return mobileWorkPhone;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getOffice() {
        return office;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoto() {
        return photo;
    }

    public void setSkype(String skype) {
        this.skype = skype;
    }

    public String getSkype() {
        return skype;
    }

    public void setSupervisor(String supervisor) {
        this.supervisor = supervisor;
    }

    public String getSupervisor() {
        return supervisor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setYahoo(String yahoo) {
        this.yahoo = yahoo;
    }

    public String getYahoo() {
        return yahoo;
    }

    /**
     * Overwrites all eighteen fields, writing null wherever the source field is null, so it
     * replaces rather than merges; a null lCProfile throws NullPointerException at the first read.
     */
    public void fromLCVO(LCLinkedAccountProfileVO lCProfile) {

        this.alternativeEmail = lCProfile.alternativeEmail;
        this.avatarAlias = lCProfile.avatarAlias;
        this.country = lCProfile.country;
        this.department = lCProfile.department;
        this.employeeNumber = lCProfile.employeeNumber;
        this.gTalk = lCProfile.gTalk;
        this.liveMSN = lCProfile.liveMSN;
        this.mailingAddress = lCProfile.mailingAddress;
        this.mobileWorkPhone = lCProfile.mobileWorkPhone;
        this.office = lCProfile.office;
        this.photo = lCProfile.photo;
        this.skype = lCProfile.skype;
        this.supervisor = lCProfile.supervisor;
        this.title = lCProfile.title;
        this.twitter = lCProfile.twitter;
        this.updatedAt = lCProfile.updatedAt;
        this.workPhone = lCProfile.workPhone;
        this.yahoo = lCProfile.yahoo;
    }

    /**
     * Returns a fresh object on each call, so later changes to it leave this object's String
     * fields untouched.
     */
    public LCLinkedAccountProfileVO toLCVO() {

        // This copy mirrors the field list in fromLCVO, so a field added to one method must also
        // be added to the other to survive a round trip.
        LCLinkedAccountProfileVO profile = new LCLinkedAccountProfileVO();
        profile.alternativeEmail = this.alternativeEmail;
        profile.avatarAlias = this.avatarAlias;
        profile.country = this.country;
        profile.department = this.department;
        profile.employeeNumber = this.employeeNumber;
        profile.gTalk = this.gTalk;
        profile.liveMSN = this.liveMSN;
        profile.mailingAddress = this.mailingAddress;
        profile.mobileWorkPhone = this.mobileWorkPhone;
        profile.office = this.office;
        profile.photo = this.photo;
        profile.skype = this.skype;
        profile.supervisor = this.supervisor;
        profile.title = this.title;
        profile.twitter = this.twitter;
        profile.updatedAt = this.updatedAt;
        profile.workPhone = this.workPhone;
        profile.yahoo = this.yahoo;


        return profile;
    }


}
