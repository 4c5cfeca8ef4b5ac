/*
 * Declares reading the current profile as a flattened MyData and writing back its address or
 * personal-information parts; failures surface as LeapException.
 */
package com.nordenia.stencil.lib.core.account;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.account.entity.MyDataAddress;
import com.nordenia.stencil.lib.core.account.entity.MyDataInformation;

public interface AccountService {	

	public MyData getMyData()  throws LeapException ;
	public void updateMyAddressData(MyDataAddress myData) throws LeapException ;
	public void updateMyInformationData(MyDataInformation myData) throws LeapException ;
	
}
