/*
 * Fills the localization table with the UI texts the program shows, each key paired with English,
 * German and Spanish variants in that order. setup is the hook that LocalizedApp's constructor
 * calls before it picks the language from the device locale, so these entries exist before any
 * localize call. The keys cover the menu, settings, help pages for the main view and both
 * galleries, gallery actions and about info.
 */
import ui.LocalizedApp;

public final class StringTable extends LocalizedApp{
  
  /**
   * This runs from LocalizedApp's constructor after its hashtable exists, so any field declared in
   * this class would still hold its default value at this point.
   */
  public final void setup(){
    // Used only to build the three version strings at the end.
    String version="0.81 beta";
    // The program name is the same in all three languages.
    addStrings("prgname", "FunnyEffects","FunnyEffects","FunnyEffects");
    addStrings("startgame", "Start","Stadd","Inicio");
    addStrings("level", "Level","Nivell","Nivel");
    addStrings("exit", "Exit","Ende","Fin");
    addStrings("menu", "Menu","Menü","Menudo");
    addStrings("language", "Language","Sprache","Idioma");
    addStrings("settings", "Settings","Einstellugen","Configuracíon");
    addStrings("help", "Instructions","Hilfe","Instruciones");
    addStrings("back", "Back","Zurück","Regreso");
    addStrings("sound", "Sound","Klang","Sonido");
    addStrings("on", "On","An","Si");
    addStrings("off", "Off","Aus","No");
    addStrings("place", "Place","Platz","Lugar");
    addStrings("smooth", "Smoothing","Weicher","Dulce");
    addStrings("enteryourname","Please enter your Name","Bitte Namen eingeben","Escriba su nombre por favor");
    addStrings("snap", "Snap","Schnap.","Snap");
    // useHelp shares its German and Spanish text with help, but its English text differs.
    addStrings("useHelp", "Help","Hilfe","Instruciones");
    addStrings("sure", "Sure?","Sicher?","Seguro?");     
    addStrings("yes","Yes","Ja","Si");
    addStrings("no","No","Nein","No");           
    addStrings("loading", "Loading...","Lade...","Cargando...");           
    addStrings("pressstart", "START","START","INICIO");
    // hlpMainIntro1 to 7 form one ordered help page for the main view, and entries 4 and 5 are one
    // sentence split over two lines.
    addStrings("hlpMainIntro1","Make some funny pics!","Mach' ein paar lustige Bilder!","Toma unos imagenes divertitos.");
    addStrings("hlpMainIntro2","Press Fire for to make Snapshots!","Drücke Feuer für Schnappschuss!","Empuche abacho para tomar foto");
    addStrings("hlpMainIntro3","Press Left/Right to change effect!","Drücke Rechts/Links um Effekt zu ändern!","Empuche derecha/iszcierda para cambiar el effecto");
    addStrings("hlpMainIntro4","The photos are first saved ...","Die Bilder werden zuerst..!","Los imagenes van ...");
    addStrings("hlpMainIntro5","...into the Snapshot gallery!","..in die Snapshotgallerie gespeichert!","..a la galeria snapshot.");
    addStrings("hlpMainIntro6","Press Down to see Snapshots!","Drücke Runter für Schnappschussgallerie!","Empuche abacho para ver fotos rapidos");
    addStrings("hlpMainIntro7","Press left softkey for menu!","Drücke linken softkey für Menü!","Empuche iscierda para menudo");
    // The digit keys named in these texts are only hints to the user; nothing here binds those
    // keys.
    addStrings("hlpGalIntro1","The snapshots are temporary!","Schnapschüsse sind temporär!","Fotos rapidos son temporaria!");
    addStrings("hlpGalIntro2","Press L/R to browse snapshots!","Drücke L/R für Bildauswahl!","Empuche R/L para ver fotos");
    addStrings("hlpGalIntro3","Press 1 to move image to gallery!","Drücke 1 um Bild zu speichern!","Empuche 1 para guardar"); 
    addStrings("hlpGalIntro4","Press 4 to delete on image!","Drücke 4 um Bild zu löschen!","Empuche 4 para borrar el foto");
    addStrings("hlpGalIntro5","Press 9 to delete all images!","Drücke 9 um alle Bilder zu löschen!","Empuche 9 para borrar todos");
    addStrings("hlpGalIntro6","Press Up or Down to get back!","Drücke Hoch/Runter für Zurück!","Empuche Ar./Ab. para regressar");
    // hlppGalIntro keys 4 and 5 are not defined, so localize would return its not-found marker for
    // them.
    addStrings("hlppGalIntro1","This is the gallery!","Das ist die Gallerie!","Eso es la galeria");
    addStrings("hlppGalIntro2","In the demoversion...","In der Demoversion können..","En esta versiona...");
    addStrings("hlppGalIntro3","..only 3 files can be saved!","nur 3 Bilder gespeichert werden!","..solo 3 imagenes se pueden guardar.");
    addStrings("hlppGalIntro6","Press 6 to send via BT!","Drücke 6 an PC zu senden!","Empuche 6 para mandar al pc"); 
    addStrings("effect","Effect","Effekt","Effecto");
    addStrings("snapshots","Snapshots","Schnellschuss","Rapidos");
    addStrings("nophotos","No photos..","Keine Fotos..","No imagenes..");
    addStrings("transfertogal","Transfer to gallery","Zu Gallerie hinzufügen","Transferalo a la galeria");
    addStrings("transferingtogal","transfering...","übetrage...","transferando..");
    addStrings("photodeleted","Photo deleted","Foto gelöscht","Foto borrado");
    addStrings("nothingtodelete","Nothing to delete!","Nichts zu löschen!","Nada para borrar!");
    // back was already added above; Hashtable.put replaces the earlier entry, here with the same
    // texts.
    addStrings("back","Back","Zurück","Regreso");
    addStrings("gallery","Gallery","Gallerie","Galeria");
    addStrings("snapshot","Snapshot","Geknipst","Tocados");
    // Menu labels carry their digit key in parentheses.
    addStrings("menuDel","Delete (4)","Löschen (4)","Borrar (4)");    
    addStrings("menuDelAll","Delete all(9)","Alle löschen (9)","Borrar todos(9)");
    addStrings("menuSendBT","Send to PC(2)","Sende zu PC(2)","Enviar a PC(2)");
    
    // About
    addStrings("copyright","(c)2007,Examplesoft, Jane Doe","(c)2007,Examplesoft, Jane Doe","(c)2007,Examplesoft, Jane Doe");
    addStrings("author","Jane Doe","Jane Doe","Jane Doe");  
    // The concatenation happens once during setup, so the version text is fixed for the run.
    addStrings("version","Version:"+version,"Version:"+version,"Version:"+version);  
      
  }
}
