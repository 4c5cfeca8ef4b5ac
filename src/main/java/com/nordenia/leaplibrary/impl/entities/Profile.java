/*
 * Holds one subscriber's profile as mutable public fields plus four lists (settings, extensions,
 * hashed passwords, subscribed accounts), and converts it to and from the communications VO
 * LCProfileVO and from another Profile. The anonymous id, account code and application code are
 * not sent as fields of their own. fromVO packs them into email as
 * anonymous{id}#{account}#{application}, toLCVO sends that email, and fromLCVO splits it back
 * apart. toSubscriberInfoVO classifies the profile from those three values. writeSetting and
 * writeExtension validate an entry, then replace the stored one with the same identity or append
 * it.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.LocalizedStringBase;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.impl.communications.vo.LCHashedPasswordVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCProfileExtensionVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCProfileVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscribedAccountVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCSubscriberSettingVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Profile
{
	/**
	 * Set to an empty string by fromLCVO when the email has no anonymous prefix; a non-empty value
	 * marks the profile as anonymous in toSubscriberInfoVO and fromVO.
	 */
	public String anonymousId;
	public String accountCode;
	public String applicationCode;
	public String subscriberId;
	public Date updatedAt;
	public String firstName;
	public String lastName;
	public String mobilePhone;
	public String homePhone;
	public String email;
	public Date dateOfBirth;
	public String emergencyContactName;
	public String emergencyContactEmail;
	public String emergencyContactPhone;
	public String gender;
	public String language;
	public String primaryZIP;
	public boolean requiresOTP;
	public boolean requiresPwdChange;
	public boolean rememberPin;

	/**
	 * The copy constructor assigns new lists here, but fromLCVO and fromVO clear and refill these
	 * same list objects in place.
	 */
	public List<Setting> settings = new ArrayList<>();
	public List<Extension> extensions = new ArrayList<>();
	public List<HashedPassword> hashedPasswords = new ArrayList<>();
	public List<SubscribedAccount> subscribedAccounts = new ArrayList<>();

	/**
	 * Both dates start at the epoch (new Date(0)) rather than null, while the string fields stay
	 * null and the lists start empty.
	 */
	public Profile()
	{
		dateOfBirth = new Date(0);
		updatedAt = new Date(0);
	}

	/**
	 * List elements are rebuilt through each element type's constructor taking an instance, but
	 * the two Date fields are assigned by reference, so mutating one of those Date objects affects
	 * both profiles.
	 */
	public Profile(Profile original)
	{
		this.subscriberId = original.subscriberId;
		this.updatedAt = original.updatedAt;
		this.firstName = original.firstName;
		this.lastName = original.lastName;
		this.mobilePhone = original.mobilePhone;
		this.homePhone = original.homePhone;
		this.email = original.email;
		this.dateOfBirth = original.dateOfBirth;
		this.emergencyContactName = original.emergencyContactName;
		this.emergencyContactEmail = original.emergencyContactEmail;
		this.emergencyContactPhone = original.emergencyContactPhone;
		this.gender = original.gender;
		this.language = original.language;
		this.primaryZIP = original.primaryZIP;
		this.requiresOTP = original.requiresOTP;
		this.requiresPwdChange = original.requiresPwdChange;
		this.rememberPin = original.rememberPin;

		this.anonymousId = original.anonymousId;
		this.accountCode = original.accountCode;
		this.applicationCode = original.applicationCode;

		this.settings = new ArrayList<>();
		int settingsSize = original.settings.size();
		for (int i = 0; i < settingsSize; i++)
		{
			Setting originalSetting = original.settings.get(i);
			Setting newSetting = new Setting(originalSetting);
			this.settings.add(newSetting);
		}

		this.extensions = new ArrayList<>();
		int extensionsSize = original.extensions.size();
		for (int i = 0; i < extensionsSize; i++)
		{
			Extension originalExtension = original.extensions.get(i);
			Extension newExtension = new Extension(originalExtension);
			this.extensions.add(newExtension);
		}

		this.subscribedAccounts = new ArrayList<>();
		int accSize = original.subscribedAccounts.size();
		for (int i = 0; i < accSize; i++)
		{
			SubscribedAccount originalAcc = original.subscribedAccounts.get(i);
			SubscribedAccount newAcc = new SubscribedAccount(originalAcc);
			this.subscribedAccounts.add(newAcc);
		}

		this.hashedPasswords = new ArrayList<>();
		int pwSize = original.hashedPasswords.size();
		for (int i = 0; i < pwSize; i++)
		{
			HashedPassword originalPw = original.hashedPasswords.get(i);
			HashedPassword newPw = new HashedPassword(originalPw);
			this.hashedPasswords.add(newPw);
		}

	}

	/**
	 * Linear scan returning the first extension that matches all three values, or null. equals is
	 * called on the stored fields, so a null argument simply never matches, while a stored
	 * extension with a null key, application or account code throws NullPointerException.
	 */
	public Extension findExtension(String key, String application, String accountCode)
	{
		Extension retval = null;
		int size = this.extensions.size();
		for (int i = 0; i < size; i++)
		{
			// retval is reset to null on each miss so that an exhausted loop returns null rather
			// than the last element examined.
			retval = this.extensions.get(i);
			if (retval.key.equals(key) && retval.application.equals(application) && retval.accountCode.equals(accountCode))
			{
				break;
			}
			else
			{
				retval = null;
			}
		}
		return retval;
	}

	/**
	 * Same first-match-or-null scan as findExtension, matching key and application only.
	 */
	public Setting findSetting(String key, String application)
	{
		Setting retval = null;
		int size = this.settings.size();
		for (int i = 0; i < size; i++)
		{
			retval = this.settings.get(i);
			if (retval.key.equals(key) && retval.application.equals(application))
			{
				break;
			}
			else
			{
				retval = null;
			}
		}
		return retval;
	}

	/**
	 * Same first-match-or-null scan, keyed on mask alone.
	 */
	public HashedPassword findHashedPassword(String mask)
	{
		HashedPassword retval = null;
		int size = this.hashedPasswords.size();
		for (int i = 0; i < size; i++)
		{
			retval = this.hashedPasswords.get(i);
			if (retval.mask.equals(mask))
			{
				break;
			}
			else
			{
				retval = null;
			}
		}
		return retval;
	}

	/**
	 * Same scan on accountCode; with duplicate codes only the first entry can be found.
	 */
	public SubscribedAccount findSubscribedAccount(String accountCode)
	{
		SubscribedAccount retval = null;
		int size = this.subscribedAccounts.size();
		for (int i = 0; i < size; i++)
		{
			retval = this.subscribedAccounts.get(i);
			if (retval.accountCode.equals(accountCode))
			{
				break;
			}
			else
			{
				retval = null;
			}
		}
		return retval;
	}

	/**
	 * Overwrites this profile from a received VO and leaves subscriberId untouched; email must be
	 * non-null because it is split below.
	 */
	public void fromLCVO(LCProfileVO sourceVO)
	{
		this.updatedAt = sourceVO.getUpdatedAt();
		this.firstName = sourceVO.getFirstName();
		this.lastName = sourceVO.getLastName();
		this.mobilePhone = sourceVO.getMobilePhone();
		this.homePhone = sourceVO.getHomePhone();
		this.email = sourceVO.getEmail();
		this.dateOfBirth = sourceVO.getDateOfBirth();
		this.emergencyContactName = sourceVO.getEmergencyContactName();
		this.emergencyContactEmail = sourceVO.getEmergencyContactEmail();
		this.emergencyContactPhone = sourceVO.getEmergencyContactPhone();
		this.gender = sourceVO.getGender();
		this.language = sourceVO.getLanguage();
		this.primaryZIP = sourceVO.getPrimaryZip();
		this.requiresOTP = sourceVO.isRequiresOTP();
		this.requiresPwdChange = sourceVO.isRequiresPwdChange();
		this.rememberPin = sourceVO.isRememberPin();

		// The profile email for this type has the following format:
		// anonymous{anonymousId}#{Account code}#{Application code}
		String[] emailFragments = this.email.split("#");

		// Extract anonymousId
		if (emailFragments.length > 0 && emailFragments[0].startsWith("anonymous") && emailFragments[0].indexOf('@') < 0)
		{
			// substring(9) drops the 9-character "anonymous" prefix, so "anonymousA1#ACC#APP"
			// gives anonymousId "A1", accountCode "ACC" and applicationCode "APP". A first
			// fragment containing '@' is treated as named, so anonymousId becomes empty while the
			// codes still come from the later fragments.
			this.anonymousId = emailFragments[0].substring(9);
		}
		else
		{
			this.anonymousId = "";
		}

		// Extract account code
		if (emailFragments.length > 1)
		{
			// split drops trailing empty strings, so "anonymousA1##" yields a single fragment and
			// both codes fall back to empty.
			this.accountCode = emailFragments[1];
		}
		else
		{
			this.accountCode = "";
		}

		// Extract application code
		if (emailFragments.length > 2)
		{
			this.applicationCode = emailFragments[2];
		}
		else
		{
			this.applicationCode = "";
		}


		// Each list is emptied in place and rebuilt from the VO, so a profile that already held
		// entries ends up with exactly the received ones.
		this.settings.removeAll(this.settings);
		int size = sourceVO.getSubscriberSettings().size();
		for (int i = 0; i < size; i++)
		{
			LCSubscriberSettingVO sourceSettingVO = sourceVO.getSubscriberSettings().get(i);
			Setting setting = new Setting();
			setting.fromLCVO(sourceSettingVO);
			this.settings.add(setting);
		}
		this.extensions.removeAll(this.extensions);
		size = sourceVO.getProfileExtensions().size();
		for (int i = 0; i < size; i++)
		{
			LCProfileExtensionVO sourceExtensionVO = sourceVO.getProfileExtensions().get(i);
			Extension extension = new Extension();
			extension.fromLCVO(sourceExtensionVO);
			this.extensions.add(extension);
		}
		this.subscribedAccounts.removeAll(this.subscribedAccounts);
		size = sourceVO.getSubscribedAccounts().size();
		for (int i = 0; i < size; i++)
		{
			LCSubscribedAccountVO sourceSubsAccountVO = sourceVO.getSubscribedAccounts().get(i);
			SubscribedAccount sbsAccount = new SubscribedAccount();
			sbsAccount.fromLCVO(sourceSubsAccountVO);
			this.subscribedAccounts.add(sbsAccount);
		}
		this.hashedPasswords.removeAll(this.hashedPasswords);
		size = sourceVO.getHashedPasswords().size();
		for (int i = 0; i < size; i++)
		{
			LCHashedPasswordVO sourceHashedPW = sourceVO.getHashedPasswords().get(i);
			HashedPassword hashedPW = new HashedPassword();
			hashedPW.fromVO(sourceHashedPW);
			this.hashedPasswords.add(hashedPW);
		}
	}

	/**
	 * Builds a fresh VO. anonymousId, accountCode, applicationCode and subscriberId are not set as
	 * fields, so the first three travel only inside email.
	 */
	public LCProfileVO toLCVO()
	{
		LCProfileVO retVal = new LCProfileVO();

		retVal.setUpdatedAt(this.updatedAt);
		retVal.setFirstName(this.firstName);
		retVal.setLastName(this.lastName);
		retVal.setMobilePhone(this.mobilePhone);
		retVal.setHomePhone(this.homePhone);
		retVal.setEmail(this.email);
		retVal.setDateOfBirth(this.dateOfBirth);
		retVal.setEmergencyContactName(this.emergencyContactName);
		retVal.setEmergencyContactEmail(this.emergencyContactEmail);
		retVal.setEmergencyContactPhone(this.emergencyContactPhone);
		retVal.setGender(this.gender);
		retVal.setLanguage(this.language);
		retVal.setPrimaryZip(this.primaryZIP);
		retVal.setRequiresOTP(this.requiresOTP);
		retVal.setRequiresPwdChange(this.requiresPwdChange);
		retVal.setRememberPin(this.rememberPin);

		// Elements are converted one by one and appended, in the profile's order, to the lists
		// returned by the VO's getters.
		int size = this.settings.size();
		for (int i = 0; i < size; i++)
		{
			Setting setting = this.settings.get(i);
			LCSubscriberSettingVO subsSetting = setting.toLCVO();
			retVal.getSubscriberSettings().add(subsSetting);
		}
		size = this.extensions.size();
		for (int i = 0; i < size; i++)
		{
			Extension extension = this.extensions.get(i);
			LCProfileExtensionVO profileExtension = extension.toLCVO();
			retVal.getProfileExtensions().add(profileExtension);
		}
		size = this.subscribedAccounts.size();
		for (int i = 0; i < size; i++)
		{
			SubscribedAccount account = this.subscribedAccounts.get(i);
			LCSubscribedAccountVO subsAccount = account.toLCVO();
			retVal.getSubscribedAccounts().add(subsAccount);
		}
		size = this.hashedPasswords.size();
		for (int i = 0; i < size; i++)
		{
			HashedPassword hashedPassword = this.hashedPasswords.get(i);
			LCHashedPasswordVO hashedPW = hashedPassword.toLCVO();
			retVal.getHashedPasswords().add(hashedPW);
		}

		return retVal;
	}

	/**
	 * Copies from another Profile and then rebuilds email from the three codes; subscriberId and
	 * hashedPasswords are left as they were.
	 */
	public void fromVO(Profile origProfile)
	{
		this.updatedAt = origProfile.updatedAt;
		this.firstName = origProfile.firstName;
		this.lastName = origProfile.lastName;
		this.mobilePhone = origProfile.mobilePhone;
		this.homePhone = origProfile.homePhone;
		this.dateOfBirth = origProfile.dateOfBirth;
		this.emergencyContactName = origProfile.emergencyContactName;
		this.emergencyContactEmail = origProfile.emergencyContactEmail;
		this.emergencyContactPhone = origProfile.emergencyContactPhone;
		this.gender = origProfile.gender;
		this.language = origProfile.language;
		this.primaryZIP = origProfile.primaryZIP;
		this.requiresOTP = origProfile.requiresOTP;
		this.requiresPwdChange = origProfile.requiresPwdChange;
		this.rememberPin = origProfile.rememberPin;
		this.accountCode = origProfile.accountCode;
		this.applicationCode = origProfile.applicationCode;

		this.anonymousId = origProfile.anonymousId;
		this.email = origProfile.email;

		// A non-empty anonymousId replaces the whole email. For example, anonymousId "A1" with
		// accountCode "ACC" and applicationCode "APP" yields "anonymousA1#ACC#APP", which is the
		// format fromLCVO splits back.
		if (this.anonymousId != null && this.anonymousId.length() > 0) {
			this.email = "anonymous" + this.anonymousId;
		}

		if (this.accountCode != null && this.accountCode.length() > 0) {
			// Any suffix from the first '#' onward is cut before the account code is appended, so
			// a named email "name#OLD" with accountCode "NEW" becomes "name#NEW" instead of
			// growing.
			int suffixPosition = this.email != null ? this.email.indexOf("#") : -1;
			if (suffixPosition != -1) {
				this.email = this.email.substring(0, suffixPosition);
			}
			this.email += "#" + this.accountCode;
		}

		// The application code is appended last; when accountCode is empty it follows the email
		// directly, with no cut of an existing suffix.
		if (this.applicationCode != null && this.applicationCode.length() > 0) {
			this.email += "#" + this.applicationCode;
		}

		// The source list is copied before this list is cleared. When origProfile is this same
		// profile, for example the object returned by toVO, clearing first would also empty the
		// source and drop every entry.
		List<Setting> settingsCopy = new ArrayList<Setting>(origProfile.settings);
		settings.removeAll(settings);
		int size = settingsCopy.size();
		for (int i = 0; i < size; i++)
		{
			SettingVO sourceSettingVO = settingsCopy.get(i);
			Setting setting = new Setting();
			setting.fromVO(sourceSettingVO);
			this.settings.add(setting);
		}

		List<Extension> extensionsCopy = new ArrayList<Extension>(origProfile.extensions);
		extensions.removeAll(extensions);
		size = extensionsCopy.size();
		for (int i = 0; i < size; i++)
		{
			ExtensionVO sourceExtensionVO = extensionsCopy.get(i);
			Extension extension = new Extension();
			extension.fromVO(sourceExtensionVO);
			this.extensions.add(extension);
		}

		List<SubscribedAccount> subsAccountsCopy = new ArrayList<SubscribedAccount>(origProfile.subscribedAccounts);
		subscribedAccounts.removeAll(subscribedAccounts);
		size = subsAccountsCopy.size();
		for (int i = 0; i < size; i++)
		{
			SubscribedAccountVO sourceAccountVO = subsAccountsCopy.get(i);
			SubscribedAccount subscribedAccount = new SubscribedAccount();
			subscribedAccount.fromVO(sourceAccountVO);
			this.subscribedAccounts.add(subscribedAccount);
		}
	}

	/**
	 * Returns this same object, not a copy, so changes made through the result change this
	 * profile.
	 */
	public Profile toVO()
	{
		return this;
	}

	/**
	 * Picks one of six subscriber types. anonymousId decides named versus anonymous; then a
	 * non-empty applicationCode means app-specific whatever accountCode holds; otherwise a
	 * non-empty accountCode means account-scoped; otherwise the type is system-wide.
	 */
	public SubscriberInfoVO toSubscriberInfoVO()
	{
		SubscriberInfoVO retVal = new SubscriberInfoVO();

		if (this.anonymousId == null || this.anonymousId.length() == 0)
		{
			if (this.applicationCode == null || this.applicationCode.length() == 0)
			{
				if (this.accountCode == null || this.accountCode.length() == 0)
				{
					retVal.subscriberType = SubscriberInfoVO.SYSTEM_WIDE_NAMED;
					retVal.email = this.email;
				}
				else
				{
					retVal.subscriberType = SubscriberInfoVO.ACCOUNT_NAMED;
					retVal.accountCode = this.accountCode;
					// Only the part before the first '#' is reported, so "name#ACC" gives email
					// "name"; without a '#' the result's email is not assigned.
					int hashTagPosition = this.email.indexOf("#");
					if (hashTagPosition != -1) {
						retVal.email = this.email.substring(0, hashTagPosition);
					}
				}
			}
			else
			{
				retVal.subscriberType = SubscriberInfoVO.APP_SPECIFIC_NAMED;
				retVal.accountCode = this.accountCode;
				// The email must contain '#' here, because indexOf returning -1 makes substring
				// throw StringIndexOutOfBoundsException.
				int hashTagPosition = this.email.indexOf("#");
				retVal.email = this.email.substring(0, hashTagPosition);
			}
		}
		else
		{
			if (this.applicationCode == null || this.applicationCode.length() == 0)
			{
				if (this.accountCode == null || this.accountCode.length() == 0)
				{
					// Anonymous types carry the anonymous id and never an email.
					retVal.subscriberType = SubscriberInfoVO.SYSTEM_WIDE_ANONYMOUS;
					retVal.anonymousId = this.anonymousId;
				}
				else
				{
					retVal.subscriberType = SubscriberInfoVO.ACCOUNT_ANONYMOUS;
					retVal.accountCode = this.accountCode;
					retVal.anonymousId = this.anonymousId;
				}
			}
			else
			{
				retVal.subscriberType = SubscriberInfoVO.APP_SPECIFIC_ANONYMOUS;
				retVal.accountCode = this.accountCode;
				retVal.anonymousId = this.anonymousId;
			}
		}

		return retVal;
	}

	/**
	 * Checks run in a fixed order (null, key, application, type, value) and throw the exception
	 * built by processException for the first failure; an empty string is rejected just like null.
	 */
	public void writeSetting(Setting newSetting) throws LeapException
	{
		ServiceBase sb = new ServiceBase(LocalizedStringBase.getInstance());

		if (newSetting == null)
		{
			throw sb.processException(352);
		}

		String key = newSetting.key;
		if (key == null || key.length() == 0)
		{
			throw sb.processException(356);
		}

		String application = newSetting.application;
		if (application == null || application.length() == 0)
		{
			throw sb.processException(353);
		}

		String type = newSetting.type;
		if (type == null || type.length() == 0)
		{
			throw sb.processException(354);
		}

		String value = newSetting.value;
		if (value == null || value.length() == 0)
		{
			throw sb.processException(355);
		}

		// The first stored setting with the same key and application is replaced at its index,
		// which keeps the list order; otherwise the setting is appended. The passed object itself
		// is stored, so later changes by the caller show in this profile.
		boolean settingSet = false;
		SettingVO oldSetting;
		int size = settings.size();

		for (int i = 0; i < size; i++)
		{
			oldSetting = settings.get(i);

			if (oldSetting.getKey().equals(key) &&
					oldSetting.getApplication().equals(application))
			{
				settings.set(i, newSetting);
				settingSet = true;
				break;
			}
		}

		if (!settingSet)
		{
			settings.add(newSetting);
		}
	}

	/**
	 * Same validation and replace-or-append as writeSetting, except that accountCode is also
	 * required and is part of the match. Extensions that differ only by account code are therefore
	 * kept side by side.
	 */
	public void writeExtension(Extension newExtension) throws LeapException
	{
		ServiceBase sb = new ServiceBase(LocalizedStringBase.getInstance());

		if (newExtension == null)
		{
			throw sb.processException(361);
		}

		String key = newExtension.key;
		if (key == null || key.length() == 0)
		{
			throw sb.processException(356);
		}

		String application = newExtension.application;
		if (application == null || application.length() == 0)
		{
			throw sb.processException(353);
		}

		String type = newExtension.type;
		if (type == null || type.length() == 0)
		{
			throw sb.processException(354);
		}

		String value = newExtension.value;
		if (value == null || value.length() == 0)
		{
			throw sb.processException(355);
		}

		String accountCode = newExtension.accountCode;
		if (accountCode == null || accountCode.length() == 0)
		{
			throw sb.processException(313);
		}

		boolean extensionSet = false;
		ExtensionVO oldExtension;
		int size = extensions.size();

		for (int i = 0; i < size; i++)
		{
			oldExtension = extensions.get(i);

			if (oldExtension.getKey().equals(key) &&
					oldExtension.getApplication().equals(application) &&
					oldExtension.getAccountCode().equals(accountCode))
			{
				extensions.set(i, newExtension);
				extensionSet = true;
				break;
			}
		}

		if (!extensionSet)
		{
			extensions.add(newExtension);
		}
	}

	/**
	 * The SubscribedAccount constructors are package-private, so code outside this package obtains
	 * new accounts through these factories.
	 */
	public ExtensionVO createExtensionVO()
	{
		return new Extension();
	}

	public SettingVO createSettingVO()
	{
		return new Setting();
	}

	public SubscribedAccountVO createSubscribedAccountVO()
	{
		return new SubscribedAccount();
	}

    /**
     * Each copying overload builds a new element from the given one through the element type's
     * constructor taking an instance; the result is not added to any list.
     */
    public ExtensionVO createExtensionVO(Extension extension) {
        return new Extension(extension);
    }

    public SettingVO createSettingVO(Setting setting) {
        return new Setting(setting);
    }

    public SubscribedAccountVO createSubscribedAccountVO(SubscribedAccount subscribedAccount) {
        return new SubscribedAccount(subscribedAccount);
    }
}
