/*
 * Decompresses a backup, reads its version and returns an importer that has already imported the
 * data; only version 1 is accepted.
 */
package at.garlavia.tshop.integration;

import android.content.Context;

import org.json.JSONObject;

public class JsonImportFactory {
	private int version;
	
	public static JsonImport create(Context ctx, byte[] compressedData) throws Exception{
		JsonImport jsimport = null;
		
		// The bytes are decoded with the platform default charset.
		JSONObject jsonObj = new JSONObject(new String(ZipUtil.decompress(compressedData)));
		int version = Integer.parseInt(jsonObj.getString("version"));
		
		if(version == 1){
			jsimport = new JsonImport_v1(ctx);
			jsimport.importFromJson(jsonObj);
		}else{
			// Any other version fails here before anything is imported.
			throw new IllegalArgumentException("TabShop backup version: "+version
					+" is not supported!");
		}
		
		return jsimport;
	}
	
}
