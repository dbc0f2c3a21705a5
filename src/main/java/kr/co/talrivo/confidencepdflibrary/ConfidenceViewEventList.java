/*
 * Pairs a view event code with the page being worked on when the event was raised.
 */
package kr.co.talrivo.confidencepdflibrary;

public class ConfidenceViewEventList {
    public int m_Event, m_WorkingPage;
    /**
     * Failure codes are negative and success codes positive, so a caller can test the sign.
     */
    public static int CROP_IMAGE_FAILED = -1;
    public static int PAGE_CHANGE_FAILED = -2;
    public static int NOT_FOUND_FILE = -3;
    public static int CROP_IMAGE_COMPLETE = 1;
    public static int PAGE_CHANGE_COMPLETE = 2;

    public ConfidenceViewEventList(int m_event, int m_workingPage) {
        this.m_Event = m_event;
        this.m_WorkingPage = m_workingPage;
    }
}
