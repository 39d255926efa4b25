package com.melnera.suw;

/**
 * Type enum
 */
public interface IRCActionEnum {

    /**
     * These are the actionType values passed to callClient; MainActivity forwards only 3, 5 and 7
     * to the game.
     */
    int ACTION_INIT_SUCCESS = 1;//初始化SDK成功
    int ACTION_INIT_FAIL = 2; //初始化SDK失败
    int ACTION_LOGIN_SUCCESS = 3; //登录SDK成功
    int ACTION_LOGIN_FAIL = 4; //登录SDK失败
    int ACTION_ACCOUNT_SWITCH = 5; //切换账号
    int ACTION_GAME_RELOAD = 6; //游戏重新加载
    int ACTION_PAY_SUCCESS = 7; //支付成功
    int ACTION_PAY_FAIL = 8; //支付失败

    int ACTION_SCREEN_ON = 9;
    int ACTION_SCREEN_OFF = 10;
    int ACTION_SCREEN_PRESENT = 11;
}
