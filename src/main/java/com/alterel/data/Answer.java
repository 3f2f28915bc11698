package com.alterel.data;

import java.io.Serializable;

/**
 * This class is NOT actually a database object, but you can use this class to read/write to the
 * AnswerPack json object, if it is not null.
 */
public class Answer implements Serializable {

    /**
     * Plain value built from one element of AnswerPack's answers JSON array; nothing here writes
     * to the database.
     */
    public Answer (String answer, boolean isCorrect)
    {
        mAnswerText = answer;
        mCorrect = isCorrect;
    }

    /**
     * Serializable, so these public fields form the serialized state; renaming them changes that
     * form.
     */
    public String      mAnswerText;
    public boolean     mCorrect;

    public String getAnswerText(){
        return mAnswerText;
    }
    public void setAnswerText(String answer){
        mAnswerText=answer;
    }

    public boolean getCorrect(){
        return mCorrect;
    }
    public void setCorrect(boolean correct){
        mCorrect=correct;

    }
}
