package ir.telritec.badpa.view;

public class BookmarkView {
}
