/*
 * A plain row holder for the lists and grids: a string ID, a title, five generic option slots and
 * an image URL, each with a getter and setter and no checks. Fields start null, so a reader of an
 * unset slot gets null. The history grid test fills Title, Option1 to Option3 and Image, and uses
 * an empty Image for a row without a picture.
 */
package com.midalio.servihogar.grids;

/**
 * One row of the lists and grids (services, sectors, history, reviews).
 */
public class ItemsName {

    private String ID;
    private String Title;
    private String Option0;
    private String Option1;
    private String Option2;
    private String Option3;
    private String Option4;
    private String Image;

    public ItemsName() {
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getOption0() {
        return Option0;
    }

    public void setOption0(String option0) {
        Option0 = option0;
    }

    public String getOption1() {
        return Option1;
    }

    public void setOption1(String option1) {
        Option1 = option1;
    }

    public String getOption2() {
        return Option2;
    }

    public void setOption2(String option2) {
        Option2 = option2;
    }

    public String getOption3() {
        return Option3;
    }

    public void setOption3(String option3) {
        Option3 = option3;
    }

    public String getOption4() {
        return Option4;
    }

    public void setOption4(String option4) {
        Option4 = option4;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }
}
