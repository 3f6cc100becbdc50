package QMobileEngine;

import javax.microedition.rms.RecordStore;

/**
 * The sound setting, saved by the settings screen in record 3 of the application's
 * record store: byte 1 for On, 0 for Off.
 */
public class Sound {

	private String appName;

	public Sound(String appName) {
		this.appName = appName;
	}

	public int getSoundStatus() {
		try {
			RecordStore rs = RecordStore.openRecordStore(appName, true);
			byte[] data = rs.getRecord(3);
			rs.closeRecordStore();
			if (data != null && data.length > 0) return data[0];
		} catch (Exception e) { System.out.println(e); }
		return 0;
	}
}
