/*
 * Holds one survey question: its text, a response that stays "?" until set, an options list that
 * starts empty, and sid and qid numbers that stay -1 unless a constructor or setter supplies them.
 */
package za.co.tornerix.juicer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Question implements Serializable
{
    private String question;
    private String response;
    private List<String> optionsList;
    private int sid, qid;

    public Question()
    {
        question = "Question 1";
        response = "?";
        sid = -1;
        qid = -1;
        optionsList = new ArrayList<>();
    }

    public Question(String q)
    {
        question = q;
        response = "?";
        sid = -1;
        qid = -1;
        optionsList = new ArrayList<>();
    }

    public Question(String q, int sid, int qid)
    {
        question = q;
        response = "?";
        this.sid = sid;
        this.qid = qid;
        optionsList = new ArrayList<>();
    }

    public void setQid(int qid)
    {
        this.qid = qid;
    }

    public void setSid(int sid)
    {
        this.sid = sid;
    }

    public void setQuestion(String question)
    {
        this.question = question;
    }

    public void setResponse(String response)
    {
        this.response = response;
    }

    /**
     * The given list reference is stored as is, so later changes by the caller show up here.
     * Questionare passes fresh or copied lists.
     */
    public void setOptionsList(List<String> options)
    {
        optionsList = options;
    }

    public int getSid()
    {
        return sid;
    }

    public int getQid()
    {
        return qid;
    }

    public String getQuestion()
    {
        return question;
    }

    public String getResponse()
    {
        return response;
    }

    public List<String> getOptionsList()
    {
        return optionsList;
    }

    /**
     * Shows the text and the response, e.g. "Age: ?" before any answer is set.
     */
    @Override
    public String toString()
    {
        return question+": "+response;
    }
}
