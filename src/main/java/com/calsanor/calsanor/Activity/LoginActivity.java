package com.calsanor.calsanor.Activity;

/**
 * Sign-in screen. Skeleton for the build; filled with the sign-in issue (issue 8).
 */
public class LoginActivity extends BaseActivity {
}
