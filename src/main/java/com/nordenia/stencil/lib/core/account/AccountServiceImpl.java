/*
 * Maps the mobile library's current user profile to MyData and writes address and
 * personal-information changes back to it. Address fields are stored as profile extensions and the
 * email as a setting, each matched by key plus account and application codes read from resources
 * at construction. getMyData and the update methods share the find helpers, and updates go through
 * ProfileServiceImpl.updateProfile after editing the profile object in place. Emails are stored
 * with a "#" and account-code suffix, which getMyData strips on the way out.
 */
package com.nordenia.stencil.lib.core.account;

import android.app.Application;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.AccountNamedServiceImpl;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.Setting;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.account.entity.MyDataAddress;
import com.nordenia.stencil.lib.core.account.entity.MyDataInformation;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.Module;

import java.text.SimpleDateFormat;
import java.util.Iterator;

class AccountServiceImpl extends Module implements AccountService {
	
	public static final String DOMAIN = "StencilMyAccount";

    private static final String EMAIL = "email";
	private static final String SETTING_TYPE = "String";
	
	private static final String EXTENSION_TYPE = "default_info";
	private static final String DEFAULT_ADDRESS1 = "default_address_1";
	private static final String DEFAULT_ADDRESS2 = "default_address_2";
	private static final String DEFAULT_CITY = "default_city";
	private static final String DEFAULT_STATE = "default_state";
	private static final String DEFAULT_ZIP = "default_zip";
	private static final String DEFAULT_PHONE = "default_phone";
	
	private static final int PRIORITY = 1;
	
	@Inject
    private MobileLibraryManager mobileLibraryManager;
	
	/**
	 * Scopes the extensions this class reads and writes, and is appended after "#" to stored
	 * emails.
	 */
	private final String configAccountCode;

    /**
     * Settings and extensions match only when their application equals this code.
     */
    private final String configApplicationCode;

	@Inject
    public AccountServiceImpl(DirectorService director, Application application) {
        super(PRIORITY);

        // Registers every constructed instance with the director as a priority-1 module.
        director.addModule(this);

        configAccountCode = application.getString(R.string.ACCOUNT_CODE);
        configApplicationCode = application.getString(R.string.APPLICATION_CODE);
    }
	
	/**
	 * Director lifecycle hook; this module needs no preparation.
	 */
	@Override
    public void prepare() {
	
    }

	@Override
	public MyData getMyData() throws LeapException{
		Profile profileVO = mobileLibraryManager.getProfileService().getCurrentProfile();
		MyData newData = new MyData();
		newData.subscriberId = profileVO.subscriberId;
		newData.username = profileVO.email;
		newData.firstName = profileVO.firstName;
		newData.lastName = profileVO.lastName;
		
		SettingVO settingVO = findSetting(profileVO, EMAIL);
		
		if(settingVO!=null){
			newData.email = settingVO.getValue();
			if (newData.email != null){
				int indexOf = newData.email.indexOf("#");
				if (indexOf != -1){
					newData.email = newData.email.substring(0, indexOf);
				}
			}
		}

		
		// Falls back to the profile's own email, stripped the same way, when the setting is
		// missing, null or empty.
		if(newData.email ==null || newData.email.equals("")){
			newData.email = profileVO.email;
			int indexOf = newData.email.indexOf("#");
			if (indexOf != -1){
				newData.email = newData.email.substring(0, indexOf);
			}
		}
		
		// Month without padding, then a two-digit day and a four-digit year, formatted in the
		// default locale.
		SimpleDateFormat sdfDate = new SimpleDateFormat("M-dd-yyyy");
		newData.birthDate = sdfDate.format(profileVO.dateOfBirth);
       
		// Each address field is optional; a missing extension leaves that MyData field unset.
		ExtensionVO extensionVO = findExtension(profileVO, DEFAULT_ADDRESS1);
		if(extensionVO!=null)
			newData.address1 = extensionVO.getValue();
		
		extensionVO = findExtension(profileVO, DEFAULT_ADDRESS2);
		if(extensionVO!=null)
			newData.address2 = extensionVO.getValue();
		
		extensionVO = findExtension(profileVO, DEFAULT_CITY);
		if(extensionVO!=null)
			newData.city = extensionVO.getValue();
		
		extensionVO = findExtension(profileVO, DEFAULT_STATE);
		if(extensionVO!=null)
			newData.state = extensionVO.getValue();
		
		extensionVO = findExtension(profileVO, DEFAULT_ZIP);
		if(extensionVO!=null)
			newData.zip = extensionVO.getValue();
		
		extensionVO = findExtension(profileVO, DEFAULT_PHONE);
		if(extensionVO!=null)
			newData.phone = extensionVO.getValue();
		
		return newData;
	}
	
	/**
	 * Director callback; this module takes no action on login.
	 */
	@java.lang.Override
	public void notifyLogin(String subscriberId) {
		
	}

	/**
	 * Director callback; this module takes no action here.
	 */
	@java.lang.Override
	public void executePoissonPill(String subscriberId) {
		
	}

	@Override
	public void updateMyAddressData(MyDataAddress myData) throws LeapException {
		// The cast exposes updateProfile; all six extensions are edited on the profile object
		// first and then pushed in one update.
		ProfileServiceImpl service = (ProfileServiceImpl)mobileLibraryManager.getProfileService();
		Profile profileVO = service.getCurrentProfile();
		
		saveExtension(profileVO, DEFAULT_ADDRESS1, myData.address1);
		saveExtension(profileVO, DEFAULT_ADDRESS2, myData.address2);
		saveExtension(profileVO, DEFAULT_CITY, myData.city);
		saveExtension(profileVO, DEFAULT_STATE, myData.state);
		saveExtension(profileVO, DEFAULT_ZIP, myData.zip);
		saveExtension(profileVO, DEFAULT_PHONE, myData.phone);
		
		service.updateProfile(profileVO);
	}

	@Override
	public void updateMyInformationData(MyDataInformation myData) throws LeapException {
		String emailNew = myData.email;

		ProfileServiceImpl service = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
		Profile profileVO = service.getCurrentProfile();
		
		// The in-use lookup is skipped when the current stored email already contains the new one,
		// e.g. an unchanged address that carries the "#" suffix. Otherwise a taken email raises
		// LeapException code 1 in DOMAIN before anything changes.
		if (!profileVO.email.contains(emailNew) && isEmailInUse(emailNew)){
			LeapException leapException = new LeapException(1, DOMAIN);
			leapException.description = "Email in use.";
			throw leapException;
		}

		if (!emailNew.contains("#")){
			emailNew += "#" + configAccountCode;
		}

		profileVO.email = emailNew;
		profileVO.firstName = myData.firstName;
		profileVO.lastName = myData.lastName;

		// Keeps the email setting in step with the profile email, since getMyData reads the
		// setting first.
		saveSetting(profileVO,EMAIL,emailNew);

		service.updateProfile(profileVO);
	}

	/**
	 * Returns the first setting matching the key and this application code, or null when none
	 * matches.
	 */
	private SettingVO findSetting(Profile profileVO, String key){
		SettingVO response = null;
		SettingVO setting;
		
		Iterator<? extends SettingVO> iterator = profileVO.settings.iterator();

        while(iterator.hasNext()){
        	setting = iterator.next();
            if(setting.getKey().equals(key) && setting.getApplication().equals(configApplicationCode)){
                response = setting;
                break;
            }
        }
		
		return response;
	}
	
	/**
	 * Returns the first extension whose key, default_info type, account code and application code
	 * all match, or null when none does.
	 */
	private ExtensionVO findExtension(Profile profileVO, String key){
		ExtensionVO response = null;
		Iterator<? extends ExtensionVO> iterator = profileVO.extensions.iterator();

        while(iterator.hasNext()){
        	ExtensionVO extensionVO = iterator.next();
            if(extensionVO.getKey().equals(key) && extensionVO.getType().equals(EXTENSION_TYPE) && extensionVO.getAccountCode().equals(configAccountCode) && extensionVO.getApplication().equals(configApplicationCode)){
                response = extensionVO;
                break;
            }
        }
		
		return response;
	}
	
	/**
	 * Updates the matching setting or builds a new String-typed one, then writes it in either
	 * case. A LeapException from the write is printed and swallowed, so the profile update still
	 * proceeds.
	 */
	private void saveSetting(Profile profileVO, String key, String value){
		SettingVO settingVO = findSetting(profileVO, key);
		
		if (settingVO != null){
			settingVO.setValue(value);
		} else {
			settingVO = profileVO.createSettingVO();
	 		settingVO.setKey(key);
	 		settingVO.setValue(value);
	 		settingVO.setType(SETTING_TYPE);
	 		settingVO.setApplication(configApplicationCode);
		}
		try {
            profileVO.writeSetting((Setting) settingVO);
        } catch (LeapException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Changes an existing extension's value in place; only a newly built extension is passed to
	 * writeExtension, and any LeapException from that write is printed and swallowed.
	 */
	private void saveExtension(Profile profileVO, String key, String value){
		ExtensionVO extensionVO = findExtension(profileVO, key);
		
		if (extensionVO != null){
			extensionVO.setValue(value);
		} else {
			extensionVO = profileVO.createExtensionVO();
			extensionVO.setKey(key);
			extensionVO.setValue(value);
			extensionVO.setType(EXTENSION_TYPE);
	 		extensionVO.setAccountCode(configAccountCode);
	 		extensionVO.setApplication(configApplicationCode);
	 		try {
				profileVO.writeExtension((Extension) extensionVO);
			} catch (LeapException e) {
				e.printStackTrace();
			}
			
		}		
	}
	
	/**
	 * Asks the account service whether the email is taken within this account code.
	 */
	private boolean isEmailInUse(String newEmail) throws LeapException {
        AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
        return accountNamedService.isEmailInUse(newEmail, configAccountCode);
    }
}
