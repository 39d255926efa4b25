package com.ixrevo.sdk.api;

import android.os.AsyncTask;

import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.model.CharacterInfo;

import java.io.IOException;

import retrofit2.Call;

/**
 * Keeps the character the game reported as the session's CharacterInfo, whose fields the request
 * headers carry from then on, and saves it on the server with a blocking call on the worker
 * thread. The response is not read.
 */
public class SaveCharacterTask extends AsyncTask<Void, Void, Void> {
    private String areaId;
    private String areaName;
    private String roleId;
    private String roleName;

    public SaveCharacterTask(String areaId, String areaName, String roleId, String roleName) {
        this.areaId = areaId;
        this.areaName = areaName;
        this.roleId = roleId;
        this.roleName = roleName;
    }

    @Override
    protected Void doInBackground(Void... params) {
        CharacterInfo characterInfo = new CharacterInfo();
        characterInfo.setRoleId(roleId);
        characterInfo.setAreaId(areaId);
        characterInfo.setRoleName(roleName);
        characterInfo.setAreaName(areaName);
        GameConfigManager.getInstance().setCharacterInfo(characterInfo);

        Call<?> call = RestfulApi.getInstance().saveCharacter(roleId, areaId, roleName, areaName);
        try {
            call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
