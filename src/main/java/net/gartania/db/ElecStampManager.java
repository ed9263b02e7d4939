package net.gartania.db;

import net.gartania.db.eo.ElecStamp;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.PageObjectBean;

/**
 * Base of the per-database managers that store electronic stamps (ElectronicStamp_sys) and picture
 * signatures (PictureSign_sys); getInstance picks the subclass by database type.
 */
public abstract class ElecStampManager extends A_DbManager {

	public static ElecStampManager getInstance() {
		return getInstance(null);
	}

	/**
	 * Loads net.gartania.db.<db_Type>.ElecStampManager; null when it cannot be loaded.
	 */
	public static ElecStampManager getInstance(String db_Type) {
		ElecStampManager esm = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				pkName = DEFAULT_DATABASE;
			}
			esm = (ElecStampManager) Class.forName(
					"net.gartania.db." + pkName + ".ElecStampManager").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return esm;
	}

	/** Inserts a new stamp (new GUID, current time, Status 1) on the set connection. */
	public abstract void addElecStamp(ElecStamp elecStamp) throws Exception;

	/** Replaces the image of the stamp with elecStamp's guid. */
	public abstract void updateElecStamp(ElecStamp elecStamp) throws Exception;

	/** One page of the stamps of owner (all owners when blank); listObject is an ElecStamp[] or null. */
	public abstract PageObjectBean searchElecStamp(String owner, int pageNum, int pageSize);

	/** Inserts a new picture signature (new GUID, current time, Status 1). */
	public abstract void addPicturesign(ElecStamp elecStamp) throws Exception;

	/** Replaces the image of the picture signature with elecStamp's guid. */
	public abstract void updatePicturesign(ElecStamp elecStamp) throws Exception;
}
