/*
 * Collects folder names one per line and either creates them all under parentFolder or reports
 * every invalid line and creates none. parentFolder comes from the "current_parent" argument, and
 * a LiveDataObserver holding this fragment is attached to the
 * BATCH_GEN_FOLDERS_FRAGMENT_CURRENT_PARENT channel. After a build or a cancel,
 * AppConfig.batchGenMode chooses the way back. Mode 3 returns to the third tab and posts its
 * refresh key; any other mode returns to the first tab and posts on PhotoViewActivity_onDestory.
 */
package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.R;

import app.archive.FileArchiveManager;
import app.archive.UiUtils;

import app.config.AppConfig;

import app.callback.LiveDataObserver;

import bus.LiveDataBus;

public class batch_generation_folders_Fragment extends Fragment implements View.OnClickListener {
    /**
     * This is null when no arguments were given, and is passed unchanged to every createFolder
     * call.
     */
    public String parentFolder;
    public MainActivity mainActivity;
    public EditText inputText;
    public FileArchiveManager fileOps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            parentFolder = getArguments().getString("current_parent");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_batch_generation_folders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_batch_genne_build).setOnClickListener(this);
        view.findViewById(R.id.btn_batch_genne_cancle).setOnClickListener(this);
        mainActivity = (MainActivity) getActivity();
        inputText = view.findViewById(R.id.batch_genne_editText);
        // The observer is bound to the view lifecycle, so it stops when this view is destroyed.
        fileOps = new FileArchiveManager(getContext());
        LiveDataBus.INSTANCE.with("BATCH_GEN_FOLDERS_FRAGMENT_CURRENT_PARENT")
            .observe(getViewLifecycleOwner(), new LiveDataObserver(this, 3));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_batch_genne_build) {
            // 批量创建文件夹逻辑
            String[] folderNames = inputText.getText().toString().split("\n");
            Boolean validationPassed = true;
            StringBuilder errorMessage = new StringBuilder();

            // 首先验证所有文件夹名称
            for (String folderName : folderNames) {
                if (folderName.isEmpty() || folderName.trim().isEmpty()) {
                    validationPassed = false;
                    errorMessage.append(folderName).append("(空名称), ");
                } else if (folderName.length() > 100) {
                    validationPassed = false;
                    errorMessage.append(folderName).append("(超过100字符), ");
                } else if (!UiUtils.validateFolderName(getContext(), folderName, false)) {
                    validationPassed = false;
                    errorMessage.append(folderName).append("(含非法字符), ");
                }
            }

            // 如果验证通过，则创建文件夹
            if (validationPassed) {
                for (String folderName : folderNames) {
                    if (!folderName.isEmpty() && !folderName.trim().isEmpty()) {
                        // Names are passed untrimmed, exactly as typed, because only
                        // whitespace-only lines were rejected.
                        fileOps.createFolder(parentFolder, folderName, false);
                    }
                }
                // 处理不同界面的返回
                if (AppConfig.batchGenMode == 3) {
                    mainActivity.Bottom_button_Enable(2);
                    mainActivity.JumpToThirdFragment();
                    LiveDataBus.INSTANCE.with("TAB_THIRD_FRAGMENT_FLODER_REFURBISH").post(true);
                } else if (AppConfig.batchGenMode != 3) {
                    mainActivity.Bottom_button_Enable(0);
                    mainActivity.JumpToFirstFragment();
                    LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(true);
                }
                Toast.makeText(
                        getContext(),
                        getString(R.string.batch_folders_success),
                        Toast.LENGTH_LONG
                ).show();
            } else {
                // 验证失败，提示错误信息
                if (errorMessage.length() > 0) {
                    // Each entry ends with ", ", so the last two characters are cut. For example,
                    // "a(empty), b(illegal), " becomes "a(empty), b(illegal)" before being put
                    // into the message.
                    errorMessage.setLength(errorMessage.length() - 2); // 移除最后的逗号和空格
                }
                Toast.makeText(
                        getContext(),
                        getString(R.string.batch_folders_failed, errorMessage),
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (view.getId() == R.id.btn_batch_genne_cancle) {
            // 取消按钮逻辑
            if(AppConfig.batchGenMode == 3) {
                mainActivity.Bottom_button_Enable(2);
                mainActivity.JumpToThirdFragment();
                LiveDataBus.INSTANCE.with("TAB_THIRD_FRAGMENT_FLODER_REFURBISH").post(true);
            } else if (AppConfig.batchGenMode != 3) {
                mainActivity.Bottom_button_Enable(0);
                mainActivity.JumpToFirstFragment();
                LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(true);
            }
        }
    }
}
