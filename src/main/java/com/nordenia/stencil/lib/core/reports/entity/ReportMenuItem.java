/*
 * Carries a report menu entry's settings between Android components as a Parcelable; writeToParcel
 * and the Parcel constructor must handle the same fields in the same order.
 */
package com.nordenia.stencil.lib.core.reports.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportMenuItem implements Parcelable{
	  // common fields for menu items
	  public int mTarget;
	  
	  // fields for reports
	  public int sortColumnNumber;
	  public int groupColumnNumber;
	  public int reportPosition;
	  public int expiresIn;
	  public String identifier;
      public String messageType;
      public String reportName;
      public boolean ascendingSort;
      public boolean groupEnabled;
      public boolean presentModal;
      public String kind;
      
      public ReportMenuItem(){	  
      }

	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mTarget);
		dest.writeInt(sortColumnNumber);
		dest.writeInt(groupColumnNumber);
		dest.writeInt(reportPosition);
		dest.writeInt(expiresIn);
		dest.writeString(identifier);
		dest.writeString(messageType);
		dest.writeString(reportName);
		dest.writeString(kind);
		// The three flags travel as one boolean array; the constructor reads them back by the same
		// indices, so the length must stay 3 on both sides.
		boolean[] algo = new boolean[3];
		algo[0] = ascendingSort;
		algo[1] = groupEnabled;
		algo[2] = presentModal;
		dest.writeBooleanArray(algo);
	}
	
	public static final Parcelable.Creator<ReportMenuItem> CREATOR
	// Re-creates the object from a Parcel using the Parcel constructor.
	= new Parcelable.Creator<ReportMenuItem>() {
		public ReportMenuItem createFromParcel(Parcel in) {
			return new ReportMenuItem(in);
		}
		public ReportMenuItem[] newArray(int size) {
			return new ReportMenuItem[size];
		}
	};

	
	/**
	 * Used by CREATOR; reads fields in exactly the order writeToParcel wrote them: five ints, then
	 * four strings, then the flag array.
	 */
	ReportMenuItem(Parcel in) {
		mTarget = in.readInt();
		sortColumnNumber = in.readInt();
		groupColumnNumber = in.readInt();
		reportPosition = in.readInt();
		expiresIn = in.readInt();
		identifier = in.readString();
		messageType = in.readString();
		reportName = in.readString();
		kind = in.readString();
		boolean[] algo = new boolean[3];
		in.readBooleanArray(algo);
		ascendingSort = algo[0];
		groupEnabled = algo[1];
		presentModal = algo[2];
	}
}
