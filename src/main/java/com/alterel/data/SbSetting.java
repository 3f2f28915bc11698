package com.alterel.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SbSetting {
	public SbSetting() {
	}

	@DatabaseField(id=true)
	public String key;
	
	@DatabaseField
	public String value;
	
		/**
		 * Upserts a key/value pair, overwriting any existing value for the key. Throws unless
		 * exactly one row changed; AlteRel wraps this as a RuntimeException.
		 */
		public static SbSetting CreateOrUpdate(String key, String val, DatabaseHelper db) throws Exception {
			SbSetting s = new SbSetting();
			
			s.key = key;
			s.value = val;
			
			Dao<SbSetting, String> dao = db.getSettingDao();
			Dao.CreateOrUpdateStatus updated = dao.createOrUpdate(s);
			if (updated.getNumLinesChanged() != 1) {
				throw new Exception("Setting was not updated in local db");
			}
			
			return s;
		}
}
