/*
 * Groups a titled list of Question objects with a status and approval, start and end dates.
 * addQuestion overloads create free-text, yes/no or fixed-option questions, with or without sid
 * and qid, and questionsFromObjs replaces the whole list from plain objects. updateLegacy assigns
 * ids to questions recognised by their text. fetchLastQuestion and toString read the list back.
 */
package za.co.tornerix.juicer;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Questionare implements Serializable
{
    private String title;
    private String status;
    private Date approvalDate;
    private Date startDate;
    private Date endDate;
    private List<Question> questions;

    /**
     * Status starts as "pending", and approval and start share the creation time. endDate stays
     * null until setEndDate is called.
     */
    public Questionare()
    {
        title = "Feedback";
        questions = new ArrayList<>();
        this.status = "pending";
        approvalDate = new Date();
        startDate = approvalDate;
    }

    public Questionare(String title)
    {
        this.title = title;
        questions = new ArrayList<>();
        this.status = "pending";
        approvalDate = new Date();
        startDate = approvalDate;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setApprovalDate(Date approvalDate)
    {
        this.approvalDate = approvalDate;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    public void setQuestions(List<Question> questions)
    {
        this.questions = questions;
    }

    public String getTitle()
    {
        return title;
    }

    public String getStatus()
    {
        return status;
    }

    public Date getApprovalDate()
    {
        return approvalDate;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public List<Question> getQuestions()
    {
        return questions;
    }

    /**
     * Clears the list in place and casts each object to Question. An object of another type throws
     * ClassCastException partway, leaving the questions added before it.
     */
    public void questionsFromObjs (List<Object> objs) {
        questions.clear();
        for(Object obj: objs)
        {
            questions.add((Question) obj);
        }
    }

    public void  addQuestion(String question) {
        Question newQuest = new Question(question);

        Log.d ("myLogsUbiq", "Questionare: addQuestion():  newQuest =" + newQuest);
        questions.add(newQuest);
    }

    public void  addQuestion(String question, int sid, int qid) {
        Question newQuest = new Question(question, sid, qid);

        Log.d ("myLogsUbiq", "Questionare: addQuestion():  newQuest =" + newQuest);
        questions.add(newQuest);
    }

    /**
     * The boolean's value is never read. Passing it selects this overload, which attaches the
     * options "Yes" and "No".
     */
    public void addQuestion(String q, boolean bool)
    {
        Question question = new Question(q);
        List<String> options = new ArrayList<>();
        options.add("Yes");
        options.add("No");
        question.setOptionsList(options);
        Log.d("myLogsUbiq", "Questionare: addQuestion():  newQuest =" + question);
        questions.add(question);
    }

    public void addQuestion(String q, boolean bool, int sid, int qid)
    {
        Question question = new Question(q, sid, qid);
        List<String> options = new ArrayList<>();
        options.add("Yes");
        options.add("No");
        question.setOptionsList(options);
        Log.d("myLogsUbiq", "Questionare: addQuestion():  newQuest =" + question);
        questions.add(question);
    }

    /**
     * The options are copied, so later changes to the caller's list do not reach the question.
     */
    public void addQuestion(String q, List<String> options)
    {
        Question question = new Question(q);
        question.setOptionsList(new ArrayList<String>(options));
        Log.d("myLogsUbiq", "Questionare: addQuestion():  newQuest =" + question);
        questions.add(question);
    }

    public void addQuestion(String q, List<String> options, int sid, int qid)
    {
        Question question = new Question(q, sid, qid);
        question.setOptionsList(new ArrayList<String>(options));
        Log.d("myLogsUbiq", "Questionare: addQuestion():  newQuest =" + question);
        questions.add(question);
    }

    /**
     * Assigns survey-1 ids by substring match on the text, and the first matching branch wins, so
     * text containing both "Deliver" and "buying group" gets qid 9. Questions that match nothing
     * keep their ids. The list is edited in place, so setQuestions reassigns the same list.
     */
    public void updateLegacy()
    {
        List<Question> questions = getQuestions();

        for( Question q: questions) {
            if (q.getQuestion().contains("Stock From")) {
                q.setQid(1);
                q.setSid(1);
            } else if (q.getQuestion().contains("Type of Supplier")) {
                q.setQid(10);
                q.setSid(1);
            } else if (q.getQuestion().contains("Deliver")) {
                q.setQid(9);
                q.setSid(1);
            } else if (q.getQuestion().contains("often do you order stock")) {
                q.setQid(2);
                q.setSid(1);
            }  else if (q.getQuestion().contains("Stock order value")) {
                q.setQid(8);
                q.setSid(1);
            }else if (q.getQuestion().contains("Chocolate order value")) {
                q.setQid(7);
                q.setSid(1);
            }  else if (q.getQuestion().contains("buying group")) {
                q.setQid(3);
                q.setSid(1);
            } else if (q.getQuestion().contains("Reps Call")) {
                q.setQid(5);
                q.setSid(1);
            }else if (q.getQuestion().contains("Broadsheets")) {
                q.setQid(4);
                q.setSid(1);
            } else if (q.getQuestion().contains("Works in Promotions")) {
                q.setQid(12);
                q.setSid(1);
            } else if (q.getQuestion().contains("Where is the the Promotional")) {
                q.setQid(11);
                q.setSid(1);
            }else if (q.getQuestion().contains("fastest selling brands")) {
                q.setQid(6);
                q.setSid(1);
            }
        }
        setQuestions(questions);
    }

    /**
     * Returns null rather than throwing when there are no questions.
     */
    public Question fetchLastQuestion ()
    {
        try
        {
            return questions.get(questions.size()-1);
        }catch(IndexOutOfBoundsException e)
        {

        }
        return null;
    }

    @Override
    public String toString()
    {
        // If questions is null, the NullPointerException from size() is caught, and the fallback
        // shows the status and "Questions: null" in place of a count.
        try
        {
            return title + "\nStart: " + StaticMethods.getNiceDateString(startDate) + "\nQuestions:" +questions.size();
        }
        catch(NullPointerException e)
        {
            return title + "\n"+ StaticMethods.getNiceDateString(startDate) +": "+status+"\nQuestions: null";
        }

    }
}
