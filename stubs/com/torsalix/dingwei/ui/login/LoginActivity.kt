// Stand-in for the app's sign-in screen, which is not part of this project.
package com.torsalix.dingwei.ui.login

import android.app.Activity

class LoginActivity : Activity()
