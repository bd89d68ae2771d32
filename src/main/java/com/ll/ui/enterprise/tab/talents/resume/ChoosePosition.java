/*
 * Lets the user pick one of their company's positions with status CHECK_SUCCESS and reports the
 * chosen position id through Callback. get() hands out one shared instance. That instance's single
 * SpiceManager is started on demand by pickPosition with the caller's Context and asked to stop
 * once the request succeeds or fails. pickPosition fetches page 1 of up to 100 positions through
 * BaseTalentsFragment.PositionsRequest. It then shows a toast when none come back, or an
 * AlertDialog listing the position names, where tapping a name passes the matching id to the
 * callback.
 */
package com.ll.ui.enterprise.tab.talents.resume;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;

import com.ll.response.PositionResponse;
import com.ll.ui.enterprise.tab.talents.BaseTalentsFragment;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.model.Position;
import com.soldavio.network.NetworkService;
import com.soldavio.request.BaseListener;
import com.soldavio.storage.UserStorage;

import java.util.ArrayList;
import java.util.HashMap;

public class ChoosePosition {
    /**
     * One manager serves every pickPosition call on the shared instance; it is started lazily and
     * shouldStop is requested after each response.
     */
    private SpiceManager spiceManager = new SpiceManager(NetworkService.class);

    /**
     * Receives the _id of the tapped position; it is not called on failure, on an empty result, or
     * if the dialog is dismissed without a pick.
     */
    public interface Callback {
        void picked(String id);
    }

    private static ChoosePosition instance;

    /**
     * Creates the instance on first use; later calls return the same object and therefore the same
     * SpiceManager.
     */
    public static ChoosePosition get() {
        if (instance == null) {
            instance = new ChoosePosition();
        }
        return instance;
    }

    public void pickPosition(final Context context, final Callback callback) {
        // Built fresh per call as parallel lists: the dialog row showing names[i] belongs to the
        // position whose id is ids[i].
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> ids = new ArrayList<>();

        final HashMap<String, String> param = new HashMap<>();
        param.put("position_status", "CHECK_SUCCESS");
        // The company id comes from the stored company, so a company must be loaded in UserStorage
        // before picking.
        param.put("company_id", UserStorage.get().getCompany()._id);
        param.put("pageSize", "100");
        param.put("page", "1");
        param.put("position_status", "CHECK_SUCCESS");

        // Starting only when stopped lets repeated picks reuse a manager that is still running.
        if (!spiceManager.isStarted()) {
            spiceManager.start(context);
        }
        spiceManager.execute(new BaseTalentsFragment.PositionsRequest(param), new BaseListener<PositionResponse>() {
            @Override
            protected void onSuccess(PositionResponse positionsResponse) {
                super.onSuccess(positionsResponse);
                if (spiceManager.isStarted()) {
                    spiceManager.shouldStop();
                }

                for (Position position : positionsResponse.positions) {
                    names.add(position.position_name);
                    ids.add(position._id);
                }
                // Array order keeps rows and ids aligned; for positions A (id a1) and B (id b2),
                // names is ["A","B"] and ids is ["a1","b2"], so tapping row 1 yields "b2".
                final Pair<String[], String[]> positions = new Pair<String[], String[]>(names.toArray(new String[0]), ids.toArray(new String[0]));
                // With no positions there is nothing to list, so only a toast is shown and the
                // callback never fires.
                if (positions.first.length == 0) {
                    toast("没有发布中的职位呀");
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle("你在为哪个职位招聘？")
                            .setItems(positions.first, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String id = positions.second[which];
                                    callback.picked(id);
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onFail(String errorMessage) {
                super.onFail(errorMessage);
                // On failure the manager is stopped the same way as on success, and the user sees
                // a toast instead of a dialog.
                if (spiceManager.isStarted()) {
                    spiceManager.shouldStop();
                }
                toast("查询发布中职位失败");
            }

            @Override
            public void onFinish(PositionResponse positionsResponse, SpiceException e) {
                super.onFinish(positionsResponse, e);
            }
        });
    }
}
