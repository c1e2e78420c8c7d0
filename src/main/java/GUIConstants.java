/**
 * Shared constants that classes pick up by implementing this interface. The PROP_*_DIR values name
 * the folders remembered through AppController.getStoredDir and setStoredDir. PROPERTY_CONTROLLER
 * is the property name InfoWindow.propertyChange matches, with ControllerInfo old and new values.
 * Each TITLE_ and MSG_ value equals its own name and serves as a key: FilesManager, InfoWindow and
 * LoadDialog pass these keys to AppController.translate, sometimes with an argument, to get the
 * text they show.
 */
public interface GUIConstants {  

  public static final String APP_BEAMICON = "Starter";

  public static final String PROPERTY_CONTROLLER = "@CONTROLLER_PROPERTY";

  public static final String PROP_PARAMETER_DIR = "dirParameters";
  public static final String PROP_TOOL_DIR      = "dirTools";
  public static final String PROP_CMDFILE_DIR   = "dirCommands";

//
// window titles + messages
//
  public static final String TITLE_MAIN               = "TITLE_MAIN";
  public static final String TITLE_INFO               = "TITLE_INFO"; //{0}: program version
  public static final String TITLE_PARAMETER          = "TITLE_PARAMETER";
  public static final String TITLE_TOOL               = "TITLE_TOOL";
  public static final String TITLE_FETCH_FILELIST     = "TITLE_FETCH_FILELIST";
  public static final String TITLE_DELETE_FILES       = "TITLE_DELETE_FILES";
  public static final String TITLE_DOWNLOAD_PARAMS    = "TITLE_DOWNLOAD_PARAMS";
  public static final String TITLE_UPLOAD_PARAMS      = "TITLE_UPLOAD_PARAMS";
  public static final String TITLE_DOWNLOAD_TOOLS     = "TITLE_DOWNLOAD_TOOLS";
  public static final String TITLE_UPLOAD_TOOLS       = "TITLE_UPLOAD_TOOLS";
  public static final String TITLE_UPLOAD_FILE        = "TITLE_UPLOAD_FILE";
  public static final String TITLE_UNSAVED_PARAMETER  = "TITLE_UNSAVED_PARAMETER";
  public static final String MSG_DISCARD_PARAM_CHANGES= "MSG_DISCARD_PARAM_CHANGES";
  public static final String TITLE_UNSAVED_TOOLS      = "TITLE_UNSAVED_TOOLS";
  public static final String MSG_DISCARD_TOOL_CHANGES = "MSG_DISCARD_TOOL_CHANGES";
  public static final String TITLE_ERROR              = "TITLE_ERROR";
  public static final String MSG_CANT_READ_FILE       = "MSG_CANT_READ_FILE"; // {0}: file name
  public static final String MSG_CANT_UPLOAD_DIRECTORY= "MSG_CANT_UPLOAD_DIRECTORY";
  public static final String MSG_CANT_UPLOAD_SPECIAL_FILE = "MSG_CANT_UPLOAD_SPECIAL_FILE";
  public static final String SERIAL_NOT_CONNECTED     = "SERIAL_NOT_CONNECTED";
  public static final String SERIAL_ERROR             = "SERIAL_ERROR";
  public static final String MSG_NO_CONNECTION        = "MSG_NO_CONNECTION";
  public static final String MSG_NO_FILES             = "MSG_NO_FILES";

  public static final String MSG_LICENSE_MISMATH      = "MSG_LICENSE_MISMATH";
  public static final String MSG_BEAMICON_STATUS      = "MSG_BEAMICON_STATUS";
  public static final String MSG_LOADING_FILELIST     = "MSG_LOADING_FILELIST";
  public static final String MSG_RELOADING_VALUES     = "MSG_RELOADING_VALUES";
  public static final String MSG_DELETING_FILE        = "MSG_DELETING_FILE";
  public static final String MSG_STORING_FILE         = "MSG_STORING_FILE";
  

  public static final String MSG_GET_LOCK             = "MSG_GET_LOCK";
  public static final String MSG_FLUSH_INPUT          = "MSG_FLUSH_INPUT";
  public static final String MSG_AWAIT_PROMPT         = "MSG_AWAIT_PROMPT";
  public static final String MSG_SEND_COMMAND         = "MSG_SEND_COMMAND";
  public static final String MSG_SEND_DATA            = "MSG_SEND_DATA";
  public static final String MSG_RECV_DATA            = "MSG_RECV_DATA";
  public static final String MSG_PAUSE                = "MSG_PAUSE";
}
