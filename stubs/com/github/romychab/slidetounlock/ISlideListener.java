// Stand-in for the slide-to-unlock UI library (com.github.romychab:slidetounlock, not served): listener of a finished slide.
package com.github.romychab.slidetounlock;

public interface ISlideListener {
    void onSlideDone(SlideLayout slider, boolean done);
}
