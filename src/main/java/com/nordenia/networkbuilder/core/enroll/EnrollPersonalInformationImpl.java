/*
 * Backs the enrollee's personal-information step. onViewCreated takes the member type, finds the
 * fields, sets validators, shows the password pair only for "Promoter", loads the time-zone list
 * and pre-fills the sponsor with the logged-in member. setLeadData and setData fill the fields
 * from a lead or a saved SubmitEnroll, and getSubmitEnroll reads them back into a Consultant.
 * getEnrollJson adds the enroller's ID and names from the current profile and converts the result
 * to JSON through Gson. onViewCreated must run first, since timeZoneList and every view field are
 * set there.
 */
package com.nordenia.networkbuilder.core.enroll;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.enroll.entity.Consultant;
import com.nordenia.networkbuilder.core.enroll.entity.Lead;
import com.nordenia.networkbuilder.core.enroll.entity.Signatures;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.core.timezones.TimeZone;
import com.nordenia.networkbuilder.core.timezones.TimeZones;
import com.nordenia.networkbuilder.util.AddressFields;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.MatchValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;
import com.nordenia.stencil.lib.ui.widget.validator.SSNValidator;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The enrollee's personal information form of the enrollment (layout
 * stencil__fragment_enroll_personal_information): sponsor, names, contact, birth date, SSN, password (a
 * Promoter's), time zone, shipping and mailing addresses. Its data is the Consultant of the flow's
 * SubmitEnroll.
 */
public class EnrollPersonalInformationImpl implements EnrollPersonalInformationInterface {

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private CommonsService commonsService;

	@Inject
	private TimeZones timeZones;

	private final Gson gson = new Gson();

	private Context context;
	/**
	 * The member type given to onViewCreated; it decides whether the password pair shows and
	 * whether a password is sent.
	 */
	private String memberType;
	private PopupEditText sponsorId;
	private PopupEditText firstName;
	private PopupEditText middleName;
	private PopupEditText lastName;
	private PopupEditText email;
	private PopupEditText phone;
	private PopupEditText birthDate;
	private PopupEditText ssn;
	private PopupEditText password;
	private PopupEditText passwordConfirm;
	private PopupEditAdapter timeZone;
	/**
	 * The same list handed to the adapter, so an option index maps straight to a TimeZone here.
	 */
	private List<TimeZone> timeZoneList;
	private CheckBox sameAddress;
	private AddressFields shipAddress;
	private AddressFields mailAddress;

	@Override
	public void onViewCreated(View v, String text) {
		context = v.getContext();
		memberType = text;
		Resources res = v.getResources();

		sponsorId = (PopupEditText) v.findViewById(R.id.networkbuilder__enroll_sponsor_id);
		firstName = (PopupEditText) v.findViewById(R.id.networkbuilder__first_name);
		middleName = (PopupEditText) v.findViewById(R.id.networkbuilder__middle_name);
		lastName = (PopupEditText) v.findViewById(R.id.networkbuilder__last_name);
		email = (PopupEditText) v.findViewById(R.id.networkbuilder__email);
		phone = (PopupEditText) v.findViewById(R.id.networkbuilder__phone);
		birthDate = (PopupEditText) v.findViewById(R.id.networkbuilder__birth_date);
		ssn = (PopupEditText) v.findViewById(R.id.networkbuilder__ssn);
		password = (PopupEditText) v.findViewById(R.id.networkbuilder__enroll_password);
		passwordConfirm = (PopupEditText) v.findViewById(R.id.networkbuilder__enroll_password_confirm);
		timeZone = (PopupEditAdapter) v.findViewById(R.id.networkbuilder__time_zone);
		sameAddress = (CheckBox) v.findViewById(R.id.networkbuilder__same_address);
		shipAddress = new AddressFields(v.findViewById(R.id.networkbuilder__ship_address), commonsService.getSettings());
		mailAddress = new AddressFields(v.findViewById(R.id.networkbuilder__mail_address), commonsService.getSettings());

		// Every text field except the middle name gets a validator; the time-zone picker gets
		// none.
		sponsorId.setValidator(new EmptyValidator(res, R.string.networkbuilder__sponsor_required));
		firstName.setValidator(new NameValidator(res, R.string.stencil__authenticator_firstname_required, R.string.stencil__authenticator_firstname_invalid));
		lastName.setValidator(new NameValidator(res, R.string.stencil__authenticator_lastname_required, R.string.stencil__authenticator_lastname_invalid));
		email.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
		phone.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_phone_required));
		birthDate.setValidator(new EmptyValidator(res, R.string.networkbuilder__birth_date_required));
		ssn.setValidator(new SSNValidator(res, R.string.networkbuilder__ssn_required, R.string.networkbuilder__ssn_invalid));
		password.setValidator(new EmptyValidator(res, R.string.networkbuilder__password_required));
		// The confirmation is checked against the text of the password field.
		passwordConfirm.setValidator(new MatchValidator(res, password, R.string.networkbuilder__password_required, R.string.networkbuilder__password_mismatch));

		// only a Promoter gets a password for the back office
		int passwordVisibility = "Promoter".equals(memberType) ? View.VISIBLE : View.GONE;
		password.setVisibility(passwordVisibility);
		passwordConfirm.setVisibility(passwordVisibility);

		timeZoneList = timeZones.getTimeZones();
		// The dropdown shows each TimeZone through its toString.
		timeZone.setAdapter(new ArrayAdapter<TimeZone>(context, android.R.layout.simple_dropdown_item_1line, timeZoneList));

		sameAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mailAddress.setVisible(!isChecked);
			}
		});
		// Brings the mail block in line with the checkbox's starting state, since the listener
		// only reacts to later changes.
		mailAddress.setVisible(!sameAddress.isChecked());

		// the enroller sponsors the enrollee unless another sponsor is given
		sponsorId.setText(Utils.getCurrentMemberId(context, mobileLibraryManager));
	}

	@Override
	public String getSponsorId() {
		return sponsorId.getText().toString().trim();
	}

	@Override
	public void setLeadData(Lead lead) {
		// Lead data leaves sponsor, SSN, password and time zone untouched.
		firstName.setText(lead.FirstName);
		middleName.setText(lead.MiddleName);
		lastName.setText(lead.LastName);
		email.setText(lead.Email);
		phone.setText(lead.Phone);
		birthDate.setText(lead.DateOfBirth);
		shipAddress.fill(lead.ShippingAddress);
		// A mailing address unticks same-address, so the mail block shows and getSubmitEnroll
		// reads it; without one the checkbox stays as it was.
		if (lead.MailingAddress != null) {
			sameAddress.setChecked(false);
			mailAddress.fill(lead.MailingAddress);
		}
	}

	@Override
	public void setData(SubmitEnroll submitEnroll) {
		// A null SubmitEnroll or Consultant leaves the form unchanged.
		Consultant consultant = submitEnroll == null ? null : submitEnroll.Consultant;
		if (consultant == null)
			return;
		// A null SponsorID keeps the logged-in member pre-filled by onViewCreated.
		if (consultant.SponsorID != null)
			sponsorId.setText(consultant.SponsorID);
		firstName.setText(consultant.FirstName);
		middleName.setText(consultant.MiddleName);
		lastName.setText(consultant.LastName);
		email.setText(consultant.Email);
		phone.setText(consultant.Phone);
		birthDate.setText(consultant.DateOfBirth);
		ssn.setText(consultant.NIN);
		password.setText(consultant.Password);
		// Both password fields get the same value, so a saved password passes the match check.
		passwordConfirm.setText(consultant.Password);
		// Selects the option whose id equals the saved TimeZone; with no match the selection
		// stays, and with duplicate ids the last wins. Each listed id must be non-null, since
		// equals is called on it.
		for (int i = 0; i < timeZoneList.size(); i++) {
			if (timeZoneList.get(i).id.equals(consultant.TimeZone))
				timeZone.setOption(i);
		}
		shipAddress.fill(consultant.ShipAddress);
		// The mail block is filled without touching the same-address checkbox.
		mailAddress.fill(consultant.MailAddress);
	}

	@Override
	public JSONObject getEnrollJson() throws LeapException, JSONException {
		// Starts from a new SubmitEnroll, so nothing from a previously saved enrollment carries
		// into the JSON.
		SubmitEnroll submitEnroll = getSubmitEnroll(new SubmitEnroll());
		// A profile failure throws LeapException to the caller; getSubmitEnroll never sets the
		// enroller fields, so only this path adds them.
		Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
		submitEnroll.Consultant.EnrollerID = Utils.getCurrentMemberId(context, mobileLibraryManager);
		submitEnroll.Consultant.EnrollerFirstName = profile.firstName;
		submitEnroll.Consultant.EnrollerLastName = profile.lastName;
		// The SubmitEnroll goes through Gson to a JSON string and back into an org.json
		// JSONObject.
		return new JSONObject(gson.toJson(submitEnroll));
	}

	@Override
	public SubmitEnroll getSubmitEnroll(SubmitEnroll submitEnroll) {
		if (submitEnroll == null)
			submitEnroll = new SubmitEnroll();
		// An existing Consultant is reused so fields this form doesn't own, such as Signatures,
		// survive.
		Consultant consultant = submitEnroll.Consultant != null ? submitEnroll.Consultant : new Consultant();
		consultant.SponsorID = getSponsorId();
		consultant.FirstName = firstName.getText().toString().trim();
		consultant.MiddleName = middleName.getText().toString().trim();
		consultant.LastName = lastName.getText().toString().trim();
		consultant.Email = email.getText().toString().trim();
		// The email doubles as the user name.
		consultant.UserName = consultant.Email;
		consultant.Phone = phone.getText().toString().trim();
		// Birth date and password are read untrimmed; the other text fields are trimmed.
		consultant.DateOfBirth = birthDate.getText().toString();
		consultant.NIN = ssn.getText().toString().trim();
		consultant.MemberType = memberType;
		// Any other member type sends a null password, even if the hidden fields hold text.
		consultant.Password = "Promoter".equals(memberType) ? password.getText().toString() : null;
		int zone = timeZone.getOption();
		// A negative option means no zone was chosen and sends null; for example option 2 sends
		// timeZoneList.get(2).id.
		consultant.TimeZone = zone > -1 ? timeZoneList.get(zone).id : null;
		consultant.ShipAddress = shipAddress.get();
		// When same-address is ticked, the hidden mail block is ignored and the shipping fields
		// are read instead.
		consultant.MailAddress = sameAddress.isChecked() ? shipAddress.get() : mailAddress.get();
		// Conditions are always marked accepted; this form has no terms checkbox.
		consultant.AcceptConditions = true;
		consultant.DeviceType = "ANDROID";
		// Signatures is created only when missing, so existing signatures are kept.
		if (consultant.Signatures == null)
			consultant.Signatures = new Signatures();
		submitEnroll.Consultant = consultant;
		return submitEnroll;
	}

	@Override
	public boolean hasValidPassword() {
		String text = password.getText().toString();
		// True only for a non-empty password equal to its confirmation, compared untrimmed, so
		// trailing spaces count; it doesn't look at memberType.
		return text.length() > 0 && text.equals(passwordConfirm.getText().toString());
	}

	@Override
	public void fillAddress() {
		// Copies shipping into the mail block only while same-address is ticked; otherwise the
		// mail fields stay as typed.
		if (sameAddress.isChecked())
			mailAddress.fill(shipAddress.get());
	}

	@Override
	public void fillShipAddress(Address address) {
		shipAddress.fill(address);
	}

	@Override
	public void fillMailAddress(Address address) {
		mailAddress.fill(address);
	}
}
