// Stand-in for the app's React Native main activity, which is not part of this code: the
// launcher's entry that a tap on the widget opens.
package com.fendaria.masjidly

import android.app.Activity

class MainActivity : Activity()
