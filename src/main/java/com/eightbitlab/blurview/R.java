package com.eightbitlab.blurview;

public final class R {
  private R() {}

  public static final class attr {
    public static int blurOverlayColor = 2130968711;

    private attr() {}
  }

  public static final class drawable {
    public static int blue_noise = 2131230842;

    private drawable() {}
  }

  public static final class styleable {
    public static int BlurView_blurOverlayColor = 0;
    public static int[] BlurView = new int[] {
      R.attr.blurOverlayColor
    };

    private styleable() {}
  }
}
