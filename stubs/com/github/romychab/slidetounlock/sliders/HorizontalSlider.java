// Stand-in for the slide-to-unlock UI library (com.github.romychab:slidetounlock, not served): the slide direction choice (SlideLayout slides left to right).
package com.github.romychab.slidetounlock.sliders;

public class HorizontalSlider {
}
