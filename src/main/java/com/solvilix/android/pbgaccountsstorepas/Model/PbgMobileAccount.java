package com.solvilix.android.pbgaccountsstorepas.Model;

import java.util.List;

/**
 * Listing record for one PUBG Mobile account. It has an empty constructor and a getter and setter
 * for every field, so Firebase can map it to and from snapshots by property name. Renaming an
 * accessor changes the key it maps to.
 */
public class PbgMobileAccount {
    /**
     * Both ints default to 0 when unset, so a stored 0 cannot be told apart from a missing value.
     */
    private int accountLevel; //Level of PUBG Mobile account
    private int rpLevel; //Level of RP for PUBG Mobile account
    private String pbgAccountDatabaseId; //PUBG Mobile account DB reference ID
    private String owner; //The user that uploaded the PUBG Mobile account
    private String createdAtSeason; //The PUBG Mobile season in which the account was created
    private String rating; //The PUBG Mobile account rating
    private String pbgAccountId; //PUBG Mobile player ID
    private String pbgAccountNickname; //Nickname of the PUBG Mobile account
    private String publishDate; //The date in which account was published
    /**
     * This flag and the price are Strings, so callers compare and parse text. No numeric or
     * boolean check happens here.
     */
    private String isAccountForSellOrExchange; //Determines whether the account is for sell or exchange
    private String finalPrice; //Asking Price for the PUBG account
    private String currency; //The currency in which the PUBG account price is in
    private String additionalDescription; //Description of the PUBG Mobile account
    private String ownerWhatsApp; //Owners WhatsApp number of the account
    private String ownerAdditionalContactInfo; //Additional contact info entered by the account owner
    private String accountThumbnailUrl; //Account thumbnail image URL
    /**
     * List fields are kept by reference: getters return the stored list, so changing it changes
     * this object. Any of them may be null when unset.
     */
    private List<String> rpPurchasedSeasons; //The RP purchased seasons for the account
    private List<String> weaponsSkins; //List of weapon skins for the PUBG account
    private List<String> specialCharacters; //List of special characters for the PUBG account
    private List<String> screenshotsUrls; //List of screenshots for the PUBG account
    private String confirmationStatus; //Confirmation status for account
    /**
     * Stored as a String, not a boolean, whatever the note says, so compare it as text.
     */
    private String isSomeoneCurrentlyBuyingOrExchangingThisAccount; //Boolean indicating if account is in a current exchange or buying opt.
    private List<String> blockedPasUsersIds; //List of PAS Users IDs that this PBG account was blocked for (if this was a blocked item)

    /**
     * Leaves both ints at 0 and every other field null.
     */
    public PbgMobileAccount() {

    }

    /**
     * Arguments are positional and most neighbouring ones are Strings. Swapping two still compiles
     * and silently stores values in the wrong fields. The order follows the field declarations.
     */
    public PbgMobileAccount(int accountLevel, int rpLevel, String pbgAccountDatabaseId, String owner, String createdAtSeason,
                            String rating, String pbgAccountId, String pbgAccountNickname, String publishDate, String isAccountForSellOrExchange,
                            String finalPrice, String currency, String additionalDescription, String ownerWhatsApp,
                            String ownerAdditionalContactInfo, String accountThumbnailUrl, List<String> rpPurchasedSeasons, List<String> weaponsSkins,
                            List<String> specialCharacters, List<String> screenshotsUrls, String confirmationStatus,
                            String isSomeoneCurrentlyBuyingOrExchangingThisAccount, List<String> blockedPasUsersIds) {
        this.accountLevel = accountLevel;
        this.rpLevel = rpLevel;
        this.pbgAccountDatabaseId = pbgAccountDatabaseId;
        this.owner = owner;
        this.createdAtSeason = createdAtSeason;
        this.rating = rating;
        this.pbgAccountId = pbgAccountId;
        this.pbgAccountNickname = pbgAccountNickname;
        this.publishDate = publishDate;
        this.isAccountForSellOrExchange = isAccountForSellOrExchange;
        this.finalPrice = finalPrice;
        this.currency = currency;
        this.additionalDescription = additionalDescription;
        this.ownerWhatsApp = ownerWhatsApp;
        this.ownerAdditionalContactInfo = ownerAdditionalContactInfo;
        this.accountThumbnailUrl = accountThumbnailUrl;
        this.rpPurchasedSeasons = rpPurchasedSeasons;
        this.weaponsSkins = weaponsSkins;
        this.specialCharacters = specialCharacters;
        this.screenshotsUrls = screenshotsUrls;
        this.confirmationStatus = confirmationStatus;
        this.isSomeoneCurrentlyBuyingOrExchangingThisAccount = isSomeoneCurrentlyBuyingOrExchangingThisAccount;
        this.blockedPasUsersIds = blockedPasUsersIds;
    }

    public String getConfirmationStatus() {
        return confirmationStatus;
    }

    public void setConfirmationStatus(String confirmationStatus) {
        this.confirmationStatus = confirmationStatus;
    }

    public int getAccountLevel() {
        return accountLevel;
    }

    public void setAccountLevel(int accountLevel) {
        this.accountLevel = accountLevel;
    }

    public int getRpLevel() {
        return rpLevel;
    }

    public void setRpLevel(int rpLevel) {
        this.rpLevel = rpLevel;
    }

    public String getPbgAccountDatabaseId() {
        return pbgAccountDatabaseId;
    }

    public void setPbgAccountDatabaseId(String pbgAccountDatabaseId) {
        this.pbgAccountDatabaseId = pbgAccountDatabaseId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCreatedAtSeason() {
        return createdAtSeason;
    }

    public void setCreatedAtSeason(String createdAtSeason) {
        this.createdAtSeason = createdAtSeason;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getPbgAccountId() {
        return pbgAccountId;
    }

    public void setPbgAccountId(String pbgAccountId) {
        this.pbgAccountId = pbgAccountId;
    }

    public String getIsAccountForSellOrExchange() {
        return isAccountForSellOrExchange;
    }

    public void setIsAccountForSellOrExchange(String isAccountForSellOrExchange) {
        this.isAccountForSellOrExchange = isAccountForSellOrExchange;
    }

    public String getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(String finalPrice) {
        this.finalPrice = finalPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAdditionalDescription() {
        return additionalDescription;
    }

    public void setAdditionalDescription(String additionalDescription) {
        this.additionalDescription = additionalDescription;
    }

    public String getOwnerWhatsApp() {
        return ownerWhatsApp;
    }

    public void setOwnerWhatsApp(String ownerWhatsApp) {
        this.ownerWhatsApp = ownerWhatsApp;
    }

    public String getOwnerAdditionalContactInfo() {
        return ownerAdditionalContactInfo;
    }

    public void setOwnerAdditionalContactInfo(String ownerAdditionalContactInfo) {
        this.ownerAdditionalContactInfo = ownerAdditionalContactInfo;
    }

    public List<String> getRpPurchasedSeasons() {
        return rpPurchasedSeasons;
    }

    public void setRpPurchasedSeasons(List<String> rpPurchasedSeasons) {
        this.rpPurchasedSeasons = rpPurchasedSeasons;
    }

    public List<String> getWeaponsSkins() {
        return weaponsSkins;
    }

    public void setWeaponsSkins(List<String> weaponsSkins) {
        this.weaponsSkins = weaponsSkins;
    }

    public List<String> getSpecialCharacters() {
        return specialCharacters;
    }

    public void setSpecialCharacters(List<String> specialCharacters) {
        this.specialCharacters = specialCharacters;
    }

    public List<String> getScreenshotsUrls() {
        return screenshotsUrls;
    }

    public void setScreenshotsUrls(List<String> screenshotsUrls) {
        this.screenshotsUrls = screenshotsUrls;
    }

    public String getPbgAccountNickname() {
        return pbgAccountNickname;
    }

    public void setPbgAccountNickname(String pbgAccountNickname) {
        this.pbgAccountNickname = pbgAccountNickname;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public String getAccountThumbnailUrl() {
        return accountThumbnailUrl;
    }

    public void setAccountThumbnailUrl(String accountThumbnailUrl) {
        this.accountThumbnailUrl = accountThumbnailUrl;
    }

    public String getIsSomeoneCurrentlyBuyingOrExchangingThisAccount() {
        return isSomeoneCurrentlyBuyingOrExchangingThisAccount;
    }

    public void setIsSomeoneCurrentlyBuyingOrExchangingThisAccount(String isSomeoneCurrentlyBuyingOrExchangingThisAccount) {
        this.isSomeoneCurrentlyBuyingOrExchangingThisAccount = isSomeoneCurrentlyBuyingOrExchangingThisAccount;
    }

    public List<String> getBlockedPasUsersIds() {
        return blockedPasUsersIds;
    }

    public void setBlockedPasUsersIds(List<String> blockedPasUsersIds) {
        this.blockedPasUsersIds = blockedPasUsersIds;
    }
}
