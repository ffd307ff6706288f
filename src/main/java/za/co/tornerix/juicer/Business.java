package za.co.tornerix.juicer;

import java.io.Serializable;

/**
 * An outlet: a Company with its file and pref prefix and its survey questionnaire.
 */
public class Business extends Company implements Serializable {
  private Questionare questionare = new Questionare();

  public Business() {
    super();
  }

  public String getPrefix() {
    return getCode() + "_";
  }

  public Questionare getQuestionare() {
    return questionare;
  }

  public void setQuestionare(Questionare questionare) {
    this.questionare = questionare;
  }
}
