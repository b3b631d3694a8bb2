package ui;

public final class DeviceInfo {
  
  protected boolean ready=false;
  protected String deviceType;
  public int width=0;
  public int height=0;  
  protected ObjectRegistry registry;
  
  public DeviceInfo(ObjectRegistry registry){
    this.registry=registry;
  }  
  
  public final void setSize(int width,int height){
    // The first call always detects, because ready starts false. Later calls with an unchanged
    // size do nothing.
    if(!ready || this.width!=width || this.height!=height){
      this.width=width;
      this.height=height;
      detectType();
      ready=true;
    }
  }  
  
  /**
   * Sizes of at least 176x220 give S60H and of at least 176x208 S60. Exactly 128x128, 128x160 and
   * 132x176 get their own types, and every other size ends as DEF.
   */
  private void detectType(){
    // Try to detect Device
    if(width>=176 && height>=220) deviceType="S60H";
    else if(width>=176 && height>=208) deviceType="S60";
    else if(width==128&&height==128) deviceType="S40S";
    else if(width==128&&height==160) deviceType="S40H";
    else if(width==132&&height==176) deviceType="S40HH";
    else deviceType="DEF";
  }
  
}
