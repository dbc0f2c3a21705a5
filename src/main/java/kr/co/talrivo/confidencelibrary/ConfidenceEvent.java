/*
 * Registers caller listeners by copying each one into the matching field of the LibraryApp
 * instance fetched at construction. Each setter first stores the listener locally. Only if that
 * instance is non-null does it also assign it there and return true. Otherwise it returns false
 * and the listener is kept only here.
 */
package kr.co.talrivo.confidencelibrary;

public class ConfidenceEvent {

    private ConfidenceListener eventListener;
    private ConfidencePositionListener positionListener;
    private ConfidencePositionDeviceListener positionDeviceListener;
    private LibraryApp libraryApp;

    public ConfidenceEvent(){
        // getInstance is read once, so a null result here makes every setter on this object return
        // false.
        libraryApp = LibraryApp.getInstance();
    }

    public boolean setOnConfidenceEventListener(ConfidenceListener confidenceListener){
        boolean isSuccess = false;
        eventListener = confidenceListener;
        if(libraryApp != null){
            libraryApp.confidenceListener = eventListener;
            isSuccess = true;
        }
        return isSuccess;
    };

    public boolean setOnConfidencePositionDeviceListener(ConfidencePositionDeviceListener positionDeviceListener){
        boolean isSuccess = false;
        this.positionDeviceListener = positionDeviceListener;
        if(libraryApp != null){
            libraryApp.positionDeviceListener = this.positionDeviceListener;
            isSuccess = true;
        }
        return isSuccess;
    }

    public boolean setOnConfidenceWritingEventListener(ConfidencePositionListener confidencePositionListener){
        boolean isSuccess = false;
        positionListener = confidencePositionListener;
        if(libraryApp != null){
            positionListener = confidencePositionListener;
            libraryApp.positionListener = positionListener;
            isSuccess = true;
        }
        return isSuccess;
    }


}
