/*
 * A full-screen canvas base that holds a list of widgets, paints them in a fixed order and routes
 * key presses to one active widget. The registry supplies the localizer, fonts, colors and device
 * info, and subclasses override the empty hooks and paintOverlay. Focus works as a stack:
 * setActiveWidget pushes the current widget, popWidget restores the previous one, and onActivate
 * or onDeactivate fire when focus goes from no widget to some widget or back. Painting and updates
 * visit only widgets whose isActive is true, in the order they were added.
 */
package ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.font.StyledFont;
import ui.widget.Widget;

public class BaseScreen extends Canvas {
	
	public ObjectRegistry registry;
	public Image background=null;
	/**
	 * The widget that receives key input; when this is null, every key handler does nothing.
	 */
	private Widget activeWidget=null;
	public LocalizedApp localizer;
	/**
	 * Holds the previously active widgets, with the most recent one last.
	 */
	private Vector widgetStack=new Vector(10);
	/**
	 * Holds every added widget in add order, which is also the paint and update order, so later
	 * widgets draw on top.
	 */
	protected Vector widgets;
	protected String leftText="";
	protected String rightText="";
	/**
	 * A null value disables paintContextText.
	 */
	protected StyledFont contextFont=null;
	
	public BaseScreen(ObjectRegistry registry) {
		this.registry = registry;
		setFullScreenMode(true);
		// Expects the localizer registered under key tr with type tr; an entry of any other type
		// gives null here.
		this.localizer = (LocalizedApp)registry.getTyped("tr", "tr");
		contextFont=this.registry.getFont("contextFont");
		widgets= new Vector();
	}
	
	public final void useContextFont(boolean use){
		if(use) contextFont=this.registry.getFont("contextFont");
		else contextFont=null;
	}
	
	/**
	 * A Canvas callback: DeviceInfo.setSize re-detects the device type only when the size changed,
	 * and then subclasses can relayout in onResize.
	 */
	protected void sizeChanged(int width, int height) {
		DeviceInfo devinfo = registry.getDevice();
		devinfo.setSize(width, height);
		onResize();
	}
	
	protected void onResize(){
	}
	
	protected void onLeftSoftKey(){
		if(activeWidget==null) return;
		activeWidget.onSelect();
	}
	protected void onRightSoftKey(){
		if(activeWidget==null) return;
		activeWidget.onBack();
	}
	
	protected void onDigitKey(int digit){
		if(activeWidget==null) return;
		activeWidget.onKeyReleased(digit);
	}
	protected void onGameAction(int action){
		if(activeWidget==null) return;
		activeWidget.handleKey(action);
	}
	
	/**
	 * Update all visible widgets on the screen
	 *
	 */
	public void updateWidgets(){
		Widget w;
		for(Enumeration en=widgets.elements();en.hasMoreElements();){
			w=(Widget)en.nextElement();
			if(w.isActive()) w.update();
		}                
	}
	/**
	 * the master paint function
	 *
	 */
	protected void paint(Graphics g) {
		// Order matters: the background goes first, widgets over it, and the overlay last on top.
		paintBackground(g);       
		paintWidgets(g);
		paintOverlay(g);
	}
	
	protected void paintBackground(Graphics g){
		g.setColor(registry.getInt("bgColor"));
		g.fillRect(0,0,getWidth(),getHeight());
		if(background!=null) g.drawImage(background,getWidth()/2,getHeight()/2,Graphics.VCENTER|Graphics.HCENTER);
	}
	
	protected void paintOverlay(Graphics g){                
	}
	
	protected final void paintWidgets(Graphics g){
		Widget w;
		for(Enumeration en=widgets.elements();en.hasMoreElements();){
			w=(Widget)en.nextElement();
			if(w.isActive()) w.paint(g);
		}        
	}
	
	public void keyPressed(int keyCode) {
		int action;
		// key codes KEY_NUM0 (48) to 58 are handled as digits
		if(keyCode>=KEY_NUM0 && keyCode <=58){
			onDigitKey(keyCode-KEY_NUM0);                
		}
		else if((action=getGameAction(keyCode))>0) onGameAction(action);
		else if(keyCode==-6){
			onLeftSoftKey();
		}
		else if(keyCode==-7){
			onRightSoftKey();
		}                
	}
	
	/**
	 * Restores the widget saved by the last setActiveWidget; with an empty stack it clears focus
	 * and calls onDeactivate, but only if a widget was active.
	 */
	public final void popWidget(){
		if(widgetStack.size()>0) {
			activeWidget=(Widget)widgetStack.elementAt(widgetStack.size()-1);
			widgetStack.removeElementAt(widgetStack.size()-1);
			if(activeWidget==null) onDeactivate();
		} else if(activeWidget!=null) {
			activeWidget=null;
			onDeactivate();
		}
	}
	public final void setActiveWidget(Widget w){
		// Setting the current widget again pushes no duplicate.
		if(activeWidget==w) return;
		if(activeWidget!=null)
			widgetStack.addElement(activeWidget);
		else {
			// Leftover history is dropped when focus starts from no widget, so a later pop cannot
			// return to a widget from an earlier session.
			if(widgetStack.size()>0) widgetStack=new Vector();
			onActivate();
		}
		activeWidget=w;
		// Setting null while a widget is active pushes that widget and calls onDeactivate, and
		// popWidget can bring it back.
		if(activeWidget!=null) return;
		onDeactivate();
	}
	
	public final Widget getActiveWidget(){
		return activeWidget;
	}
	
	public final boolean isActive(Widget w){
		if(activeWidget==w) return true;
		return false;	
	}
	
	public final int addWidget(Widget w){
		widgets.addElement(w);		
		// The first widget added takes focus without onActivate being called and without a stack
		// push.
		if(activeWidget==null) activeWidget=w; 
		return widgets.size()-1;	
	}
	
	public void onValue(String key, Object value){ }
	
	protected final void paintContextText(Graphics g){
		if(contextFont!=null){                
			contextFont.drawTextAnchored(g,leftText,0,getHeight()-contextFont.getHeight(),Graphics.TOP|Graphics.LEFT);
			// The right text is placed so it ends at the right edge; both texts sit on the bottom
			// line, one font height tall.
			contextFont.drawTextAnchored(g,rightText,getWidth()-contextFont.getStringWidth(rightText),getHeight()-contextFont.getHeight(),Graphics.TOP|Graphics.LEFT);
		}        
	}
	
	protected void onActivate(){        	
	}
	
	protected void onDeactivate(){        	
	}      	
	
	public final void paintGradient(Graphics g){            
		int col1=registry.getInt("bgColor");
		int col2=registry.getInt("bgColor2");
		int w=getWidth();
		int h=getHeight();
		// The ellipses shrink by 2 pixels a step, so they vanish after half the smaller side.
		int size=Math.min(w,h)/2;
		int gr1,gr2,gr3,rd,gd,bd;        	
		g.setColor(col1);
		g.fillRect(0,0,w,h);        		
		// Every channel is moved to bits 16..23, leaving 16 fraction bits for the per-step delta.
		// Red from 0x00 to 0xFF over 100 steps adds 0xFF0000/100 = 167116 per step.
		gr1=col1&0x00FF0000;
		gr2=(col1&0x0000FF00)<<8;
		gr3=(col1&0x000000FF)<<16;
		rd=(col2&0x00FF0000)-gr1;
		gd=((col2&0x0000FF00)<<8)-gr2;
		bd=((col2&0x000000FF)<<16)-gr3;
		// Integer division truncates, so the final color can stop slightly short of bgColor2.
		rd=rd/size;
		gd=gd/size;
		bd=bd/size;             
		// Ellipse i spans w-2i by h-2i from the top-left corner, so each smaller one is drawn over
		// the last. With w=176 and h=208, size is 88 and the last ellipse is 2 by 34.
		for(int i=0;i<size;i++){
			g.setColor(((gr1&0x00FF0000)|((gr2>>8)&0x0000FF00)|((gr3>>16)&0x000000FF)));
			g.fillArc(0,0,w-i*2,h-i*2,0,360);
			gr1+=rd;
			gr2+=gd;
			gr3+=bd;               
		}        	
	}        
	
	public final void setLeftText(String s){
		leftText=s;
	}
	
	public final void setRightText(String s){
		rightText=s;
	}
}
