/*
 * A central lookup from string key to a value tagged with a type name, shared by screens for
 * colors, flags, strings, the device info and fonts. The constructor registers a DeviceInfo under
 * devMan and a FontRegistry under fntMan, and getDevice, getFontManager and getFont fetch them by
 * key and type. Typed getters return a fallback when the key is absent: 0 for getInt, false for
 * getBool and "!!!!!" for getString, while getTyped and getObject return null.
 */
package ui;

import java.util.Hashtable;

import ui.font.FontRegistry;
import ui.font.StyledFont;

public class ObjectRegistry {
  
  /**
   * Maps each key to a RegistryEntry, and each register call replaces any entry with the same key.
   */
  protected Hashtable entries;
  
  public ObjectRegistry(){
    entries=new Hashtable();
    registerObject("devMan", new DeviceInfo(this),"devMan");    
    registerObject("fntMan", new FontRegistry(),"fntMan");
  }    
  
  public final void registerObject(String key, Object o, String type){
    entries.put(key, new RegistryEntry(key, o, type));                        
  }  
  
  public final void registerInt(String key, int i){
    entries.put(key, new RegistryEntry(key, new Integer(i), "int"));
  }
  
  /**
   * Stores the packed color as an int entry, so getInt reads it back.
   */
  public final void registerRgb(String key, int red, int green, int blue){
    entries.put(key, new RegistryEntry(key, new Integer(packRgb(red, green, blue)), "int"));
  }
  
  public final void registerString(String key, String s){
    entries.put(key, new RegistryEntry(key, s, "String"));
  }
  
  
  public final int getInt(String key){
    RegistryEntry e;
    // The cast does not check the entry's type, so a non-Integer value under this key fails with
    // ClassCastException.
    if ((e = getEntry(key)) != null)  return ((Integer) e.getValue()).intValue();
    return (0);
  }
  
  
  public final void registerBool(String key, boolean b){
    entries.put(key, new RegistryEntry(key, new Boolean(b), "bool"));
  }
  
  
  public final boolean getBool(String key){
    RegistryEntry e;
    if ((e = getEntry(key)) != null)  return ((Boolean) e.getValue()).booleanValue();
    return false;
  }
  
  
  
  public final RegistryEntry getEntry(String key){
    if (entries.containsKey(key)) {
      return (RegistryEntry) entries.get(key);
    }    return null;
  }  
  public final Object getObject(String key){
    if (entries.containsKey(key)){
      RegistryEntry r;
      r = (RegistryEntry) entries.get(key);
      return r.getValue();
    }
    return null;
  }
  public final void registerEntry(RegistryEntry e){
    // Keyed by the entry's own name, unlike the register methods, which take the key separately.
    entries.put(e.getName(),e);
  }  
  public final Object getTyped(String key, String type){
    if (entries.containsKey(key)){
      RegistryEntry r;
      r = (RegistryEntry) entries.get(key);
      // Both key and type must match, so a key stored with another type behaves as if it were
      // absent.
      if (r.getType().equals(type)) return r.getValue(); 
      else return null;
    }    return null;
  }    
  public final DeviceInfo getDevice(){
    return (DeviceInfo) getTyped("devMan","devMan");
  }  
  public final String getString(String key){
    if (entries.containsKey(key))
    {
      RegistryEntry r;
      r = (RegistryEntry) entries.get(key);
      if (r.getType().equals("String")) {
        return (String) r.getValue();
      }
      else return "!!!!!";
    } else return "!!!!!";
  }  
  
  public final FontRegistry getFontManager(){
    return (FontRegistry) getTyped("fntMan","fntMan");
  }  
  
  public final StyledFont getFont(String key){
    FontRegistry reg=(FontRegistry) getTyped("fntMan","fntMan");
    return reg.find(key);
  }    
  
  public static int packRgb(int r,int g,int b){
    // Channels are not masked, so each must be within 0 to 255: packRgb(255,128,0) gives 0xFF8000.
    return (((r)<<16)|((g)<<8)|(b));
  }
  
}
