package org.telegram.ui.Cells;

// How a message cell's bubble moves while it animates a change of its bounds.
public class ChatMessageTransitionParams {

    public boolean animateBackgroundBoundsInner;
    public float deltaTop;
    public float deltaBottom;
}
