package com.nordenia.leaplibrary.commons.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

/**
 * Class DeviceInformation.java
 *
 * Utilidades de acceso a informacion del dispositivo.
 */
public class DeviceInformation {

	/**
	 * Synchronized so that concurrent first calls cannot both write the file. The id is cached for
	 * the process. On any failure it is wrapped in a RuntimeException and the cache stays null, so
	 * the next call tries again.
	 */
	public synchronized static String getDeviceId(Context context) {
		if (deviceId == null) {

			File installation = new File(context.getFilesDir(), INSTALLATION);

			try {
				// The file is written once and read on later launches, so the id stays the same
				// until the app's files are deleted.
				if (!installation.exists()) {
					writeInstallationFile(context, installation);
				}

				deviceId = readInstallationFile(installation);

			} catch (Exception e) {
				throw new RuntimeException(e);
			} 
		}

		return deviceId;
	}

	private static String deviceId = null;
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * Metodo `read installation file`
	 *
	 * @param installation
	 * @return
	 * @throws IOException
	 */
	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		// Decodes with the default charset, matching the getBytes() used when writing.
		return new String(bytes);
	}

	/**
	 * Escribe el archivo de instalacion.
	 * 
	 * @param context the context
	 * @param installation the installation
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static void writeInstallationFile(Context context, File installation) throws IOException {
		
		
		TelephonyManager telephonyManager = ( TelephonyManager ) 
				context.getSystemService( Context.TELEPHONY_SERVICE );
		
		WifiManager wifiManager = ( WifiManager ) 
				context.getSystemService( Context.WIFI_SERVICE );
	
		UUID uuid;
		
		String id = null;
		try {
			id = telephonyManager.getDeviceId( );
		} catch ( SecurityException e ) {
			// no permission to read it: the MAC address or a random id stands in
		}
		
		// An id made only of zeros counts as absent. For example, "000000000000000" becomes ""
		// after the replace and falls through to the MAC address.
		if ( id != null && id.replace( "0", "" ).length( ) != 0 )
		{
			// nameUUIDFromBytes always gives the same UUID for the same input, so a reinstall on
			// the same hardware can yield the same id. randomUUID cannot.
			uuid = UUID.nameUUIDFromBytes( id.getBytes( ) );
		}	
		else
		{
			id=wifiManager.getConnectionInfo().getMacAddress();
			
			// This fixed address is treated the same as null, so a random id is used instead.
			if(id!=null && !"02:00:00:00:00:00".equals(id)){
				uuid = UUID.nameUUIDFromBytes( id.getBytes( ) );
			}
			else{
				
				uuid = UUID.randomUUID();
			}			
		}
		
		// Stored upper-cased; readers get exactly these bytes back.
		String sid=uuid.toString().toUpperCase(Locale.getDefault());
		
		FileOutputStream out = new FileOutputStream(installation);
		
		out.write(sid.getBytes());
		out.close();
	}

	/**
	 * Obtiene el device type.
	 * 
	 * @return the device type
	 */
	public static String getDeviceType() {
		return "Android"; 
	}
	
	/**
	 * Obtiene el vendor.
	 * 
	 * @return the vendor
	 */
	public static String getVendor() {
		return Build.MANUFACTURER;
	}

	/**
	 * Obtiene el model.
	 * 
	 * @return the model
	 */
	public static String getModel() {
		return "Android phone";
	}

	/**
	 * Obtiene el vendor model.
	 * 
	 * @return the vendor model
	 */
	public static String getVendorModel() {
		return Build.MODEL;
	}

	/**
	 * Obtiene el OS.
	 * 
	 * @return the OS
	 */
	public static String getOS() { 
		return "AndroidOS"; 
	}

	/**
	 * Obtiene el OS version.
	 * 
	 * @return the OS version
	 */
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	} 

	/**
	 * Obtiene el provider.
	 * 
	 * @param context the context
	 * @return the provider
	 */
	public static String getProvider(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager.getNetworkOperatorName();
	} 
}
