/*
 * Carries one search hit to ConfidenceListener.onDataReceiveEvent. The constructor copies each
 * field of a TUConfidenceLib.SearchDataInfo into its own field, so later reassignments on that
 * SearchDataInfo don't change the event.
 */
package kr.co.talrivo.confidencelibrary;

/**
 * Data found for a pen touch. type is one of the TUConfidenceLib DataType codes; the other fields
 * are copied from the search result.
 */
public class ConfidenceDataReceiveEvent {

    public int type;
    public int bookcode;
    public int page;
    public String text;
    public String Question_Group;
    public String Question_Code;
    public String Question_NoCode;
    public String TextBookCode;
    public String ContentCode;
    public String VODIndex;
    public int Correct_No;
    public int ExampleNo;
    public String url_path;
    public String filename;

    /**
     * type comes in as its own argument because SearchDataInfo.type holds the area's type string,
     * which is not copied; only this package or a subclass can create an event.
     */
    protected ConfidenceDataReceiveEvent(int type, TUConfidenceLib.SearchDataInfo searchDataInfo) {
        super();
        this.type = type;
        bookcode = searchDataInfo.bookcode;
        page = searchDataInfo.page;
        text = searchDataInfo.text;
        Question_Group = searchDataInfo.Question_Group;
        Question_Code = searchDataInfo.Question_Code;
        Question_NoCode = searchDataInfo.Question_NoCode;
        TextBookCode = searchDataInfo.TextBookCode;
        ContentCode = searchDataInfo.ContentCode;
        VODIndex = searchDataInfo.VODIndex;
        Correct_No = searchDataInfo.Correct_No;
        ExampleNo = searchDataInfo.ExampleNo;
        url_path = searchDataInfo.url_path;
        filename = searchDataInfo.filename;
    }
}
