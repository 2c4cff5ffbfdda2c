/*
 * Reads and writes single values in the private "users" SharedPreferences file, with SaveType
 * choosing the typed getter or setter. A value has to be read back with the same SaveType it was
 * saved with.
 */
package com.quariza.app.webplayer;

import android.content.Context;
import android.content.SharedPreferences;

public class DBHelper {

	public Context context;
	
	public DBHelper(Context _context){
		this.context = _context;
	}
	
	public Object GetData(String _key,SaveType _type){
		SharedPreferences users = context.getSharedPreferences("users", Context.MODE_PRIVATE);
		Object obj;
		// Missing keys give fixed defaults: "" for strings, -1 for ints, false for booleans, and 0
		// for floats and longs.
		switch(_type){
		case STRTXT:
			obj = users.getString(_key, "");
			break;
		case INTTXT:
			obj = users.getInt(_key, -1);
			break;
		case BOOLTXT:
			obj = users.getBoolean(_key, false);
			break;
		case FLOATTXT:
			obj =  users.getFloat(_key, 0);
			break;
		case LONGTXT:
			obj = users.getLong(_key, 0);
			break;
		default:
			obj = users.getString(_key, "");
			break;
		}
		return obj;
	}
	
	/**
	 * _value is cast to the boxed type that matches _type; an Integer passed with LONGTXT throws
	 * ClassCastException, which the catch swallows, so nothing is written.
	 */
	public void SaveData(String _key,Object _value,SaveType _type){
		try{
			SharedPreferences users = context.getSharedPreferences("users", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = users.edit();
			switch(_type){
			case STRTXT:
				edit.putString(_key, _value.toString());
				break;
			case INTTXT:
				edit.putInt(_key, (Integer)_value);
				break;
			case BOOLTXT:
				edit.putBoolean(_key, (Boolean)_value);
				break;
			case FLOATTXT:
				edit.putFloat(_key, (Float)_value);
				break;
			case LONGTXT:
				edit.putLong(_key,(Long) _value);
				break;
			default:
				edit.putString(_key, _value.toString());
				break;
			}
			// commit writes synchronously before this method returns.
			edit.commit();
		}catch(Exception ex){
			
		}
		
	}
}
