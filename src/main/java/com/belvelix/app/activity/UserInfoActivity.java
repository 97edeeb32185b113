/*
 * Shows a user profile in one of two modes picked by the "userinfo" extra: "1" loads the signed-in
 * user's profile and lets it be edited and saved, and "2" loads another user's profile read-only.
 * onCreate reads preferences and applies the language before inflating the layout, then initView
 * binds the views and initData fetches the profile through OKhttpMain, fills the fields and
 * downloads the avatar with OkHttp. In mode "1" the edit button toggles is_edit between viewing
 * and editing, and a second press validates the fields and calls sendData. A new avatar passes
 * through a pick dialog, the gallery or camera, a system crop and a round bitmap, then is saved to
 * a file and uploaded; the upload returns save_name, which the next save sends.
 */
package com.belvelix.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvelix.app.R;
import com.belvelix.app.http.GetDataListener;
import com.belvelix.app.http.OKhttpMain;
import com.belvelix.app.http.PacaBean;
import com.belvelix.app.util.ImageUtils;
import com.belvelix.app.util.SharedPreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UserInfoActivity extends BaseActivity {

	private TextView tv_title;
	private RelativeLayout rl_back;
	private ImageView ib_back;
	private RelativeLayout rl_edit;
	private TextView tv_edit;

	private ImageView iv_personal_icon;
	private EditText et_username;
	private EditText et_realname;
	private EditText et_phone;
	private EditText et_email;
	private LinearLayout ll_sex;
	private TextView tv_sex;
	private RadioGroup rg;
	private RadioButton male;
	private RadioButton femle;
	private EditText et_age;
	private EditText et_company;
	private EditText et_department;
	private EditText et_degree;
	private EditText et_academictitle;
	private EditText et_graduateschool;
	private EditText et_graduateschool2;
	private EditText et_graduateschool3;
	private EditText et_achivement;

	/**
	 * Each request code equals its item's index in the avatar dialog (0 for the gallery, 1 for the
	 * camera), so the dialog's "which" value can be used directly as the request code.
	 */
	protected static final int CHOOSE_PICTURE = 0;
	protected static final int TAKE_PICTURE = 1;
	private static final int CROP_SMALL_PICTURE = 2;
	/**
	 * Static so the camera output uri set in the dialog is still there when onActivityResult runs;
	 * startPhotoZoom later overwrites it with whichever image is being cropped.
	 */
	protected static Uri tempUri;

	/**
	 * True means view mode and false means edit mode: the edit button flips it on each press, and
	 * a failed validation or failed save flips it back so the user stays in edit mode.
	 */
	private Boolean is_edit = true;
	/**
	 * Sent by sendData as "0" for male or "1" for female; the radio listener is the only code that
	 * changes it, and it starts as "0".
	 */
	private String sex = "0";
	private String username;
	private String nickname;
	private String phone;
	private String email;
	private String password;
	private String age;
	private String company;
	private String department;
	private String degree;
	private String academictitle;
	private String graduateschool;
	private String achivement;
	private String confirmpassword;
	private String ck;
	/**
	 * Avatar file name sent with each save; it starts from preferences and is replaced by the name
	 * returned when a new avatar finishes uploading.
	 */
	private String save_name;
	/**
	 * "1" selects Chinese text and locale; any other value, including the empty default, selects
	 * English.
	 */
	private String ischinese;
	private Configuration config;
	private DisplayMetrics dm;
	private Resources resources;
	private String userinfo;
	private String usernameObj;
	private String userid;
	/**
	 * Profile loaded by initData; the edit branch reads its sex, so it must be set before edit
	 * mode is entered.
	 */
	private PacaBean.ValEntity data;
	private String graduateschool2;
	private String graduateschool3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 软键盘弹出时平移界面，避免遮挡输入框
		this.getWindow().setSoftInputMode(  
		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);  
		// -1 means the caller passed no theme; setTheme has to run before setContentView for the
		// theme to reach the inflated views.
		int themeId = getIntent().getIntExtra("themeId", -1);
		if (themeId != -1) {
			setTheme(themeId);
		}
		// All five values come from preferences written elsewhere; userid only decides whether
		// mode "1" fetches at all, while username is what the fetch queries by.
		ischinese = SharedPreferenceUtil.getStringFromSharedPreference(UserInfoActivity.this, "ischinese", "");
		userid = SharedPreferenceUtil.getStringFromSharedPreference(UserInfoActivity.this, "userid", "");
		ck = SharedPreferenceUtil.getStringFromSharedPreference(UserInfoActivity.this, "ck", "");
		save_name = SharedPreferenceUtil.getStringFromSharedPreference(UserInfoActivity.this, "save_name", "");
		username = SharedPreferenceUtil.getStringFromSharedPreference(UserInfoActivity.this, "username", "");
		
		resources = getResources();
		config = resources.getConfiguration();
		dm = resources.getDisplayMetrics();
		// The locale is updated before setContentView so resources inflated by the layout resolve
		// in the chosen language.
		if (ischinese.equals("1")) {
			config.locale = Locale.SIMPLIFIED_CHINESE;
			resources.updateConfiguration(config, dm);
		}else {
			config.locale = Locale.US;
			resources.updateConfiguration(config, dm);
		}
		setContentView(R.layout.activity_userinfo);
		Bundle bundle = getIntent().getExtras();
		// userinfo picks the branch in initData; a value other than "1" or "2" leaves the title
		// empty and attaches no listeners.
		userinfo = bundle.getString("userinfo");
		usernameObj = bundle.getString("usernameObj");
		initView();
		initData();

	}

	private void initView() {
		tv_title = findViewById(R.id.tv_title);
		rl_back = findViewById(R.id.rl_back);
		ib_back = findViewById(R.id.ib_back);
		rl_edit = findViewById(R.id.rl_edit);
		tv_edit = findViewById(R.id.tv_edit);

		iv_personal_icon = findViewById(R.id.iv_personal_icon);
		et_username = findViewById(R.id.et_username);
		et_realname = findViewById(R.id.et_realname);
		et_phone = findViewById(R.id.et_phone);
		et_email = findViewById(R.id.et_email);
		ll_sex = findViewById(R.id.ll_sex);
		tv_sex = findViewById(R.id.tv_sex);
		rg = findViewById(R.id.rg);
		male = findViewById(R.id.male);
		femle = findViewById(R.id.femle);
		et_age = findViewById(R.id.et_age);
		et_company = findViewById(R.id.et_company);
		et_department = findViewById(R.id.et_department);
		et_degree = findViewById(R.id.et_degree);
		et_academictitle = findViewById(R.id.et_academictitle);
		et_graduateschool = findViewById(R.id.et_graduateschool);
		et_graduateschool2 = findViewById(R.id.et_graduateschool2);
		et_graduateschool3 = findViewById(R.id.et_graduateschool3);
		et_achivement = findViewById(R.id.et_achivement);

	}

	/**
	 * Wires the screen for the mode in userinfo; in both modes the profile request runs
	 * asynchronously, so the fields are empty until its callback fills them on the UI thread.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initData() {
		/**
		 * 查看并编辑自己的信息
		 */
		if (userinfo.equals("1")) {
			// 中英文设置
			if (ischinese.equals("1")) {
				tv_title.setText("个人信息");
			}else {
				tv_title.setText("Personal information");

			}
			rl_back.setVisibility(View.VISIBLE);
			ib_back.setBackgroundDrawable(getResources().getDrawable(R.mipmap.back));
			// Maps the checked button's text to a sex code; text other than the four listed
			// strings leaves sex unchanged.
			rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// 用户选择了你的性别信息，我们要用此单选组件的getCheckeRadioButtonId()方法来获取用户选中的子组件
					// 该方法将返回已选中的单选组件的ID
					RadioButton radButton = findViewById(rg.getCheckedRadioButtonId());
					// 获取选中的“性别”单选按钮的文本
					String sexStr = radButton.getText().toString();
					if (sexStr.equals("男") || sexStr.equals("male")) {
						sex = "0";

					} else if (sexStr.equals("女") || sexStr.equals("female")) {
						sex = "1";
					}

				}
			});
			// Lets the long achievement field scroll its own text inside a scrolling parent
			// instead of the parent taking the drag.
			et_achivement.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(v.getId()){     
			        case R.id.et_achivement:   
			            // While the field has text to scroll, the parent is told not to intercept
			            // this gesture; ACTION_UP lifts that hold so the parent can scroll again
			            // on the next touch.
			            if (canVerticalScroll(et_achivement)) {     
			                v.getParent().requestDisallowInterceptTouchEvent(true);  
			            }  
			            switch (event.getAction() & MotionEvent.ACTION_MASK){     
			                case MotionEvent.ACTION_UP:  
			                    v.getParent().requestDisallowInterceptTouchEvent(false);
			                            break;     
			            }     
			    }  
			    // Returning false lets the EditText still handle the event itself, so the cursor
			    // and text scrolling keep working.
			    return false;  
				}
			});
			
			if (!TextUtils.isEmpty(userid)) {
				// Fetches by the username from preferences; userid only has to be non-empty for
				// the request to be made.
				OKhttpMain.getInstance().getUserInfo("mresult", "info", username, mContext,
						new GetDataListener<PacaBean>() {

							@Override
							public void onSuccess(String msg, Object bean) {
								super.onSuccess(msg, bean);
								PacaBean databean = (PacaBean) bean;
								data = databean.getVal();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// Sex "0" and "1" become localized labels; any other value
										// leaves tv_sex as it was.
										if (data.getSex().equals("0")) {
											if (ischinese.equals("1")) {
												tv_sex.setText("男");
											}else {
												tv_sex.setText("male");
											}
										} else if (data.getSex().equals("1")) {
											if (ischinese.equals("1")) {
												tv_sex.setText("女");
											}else {
												tv_sex.setText("female");
											}
										}
										et_username.setText(data.getUsername());
										et_realname.setText(data.getNickname());
										et_phone.setText(data.getPhone());
										et_email.setText(data.getEmail());
										// An age of "0" is shown as empty, so "0" reads as no age
										// given; "35" is shown as is.
										et_age.setText(data.getAge().equals("0") ? "" : data.getAge());
										et_company.setText(data.getCompany());
										et_department.setText(data.getDepartment());
										et_degree.setText(data.getDegree());
										et_academictitle.setText(data.getAcademictitle());
										et_graduateschool.setText(data.getGraduateschool());
										et_graduateschool2.setText(data.getGraduateschool2());
										et_graduateschool3.setText(data.getGraduateschool3());
										et_achivement.setText(data.getAchivement());
										// The avatar is fetched from the server's uploads path
										// plus head_img, e.g. server + "/result/uploads/abc.png"
										// for "abc.png", and is skipped when head_img is empty.
										if (!TextUtils.isEmpty(data.getHead_img())) {

											OkHttpClient client = new OkHttpClient();
											Request request = new Request.Builder().get()
													.url(OKhttpMain.server + "/result/uploads/" + data.getHead_img())
													.build();
											Call call = client.newCall(request);
											call.enqueue(new Callback() {
												@Override
												public void onFailure(Call call, IOException e) {
												}

												@Override
												public void onResponse(Call call, Response response) throws IOException {
													// This OkHttp callback runs off the UI thread, so
													// the bitmap is decoded here and only the
													// setImageBitmap call is posted back to the UI
													// thread.
													final byte[] picture = response.body().bytes();
													final Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0,
															picture.length);
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															iv_personal_icon.setImageBitmap(bitmap);
														}
													});
												}
											});
										}
										// The edit button only appears once the profile has
										// loaded, so edit mode, which reads data.getSex(), cannot
										// start before data is set.
										rl_edit.setVisibility(View.VISIBLE);
									}
								});
							}

							@Override
							public void onFailure(Throwable e, String message) {
								super.onFailure(e, message);
							}
						}, PacaBean.class);
			}
			rl_back.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
			});

			// First press (is_edit becomes false) enables the fields; second press (is_edit
			// becomes true) reads and validates them, then saves.
			rl_edit.setOnClickListener(new OnClickListener() {

				@SuppressLint("ResourceAsColor")
				@Override
				public void onClick(View view) {
					is_edit = !is_edit;
					if (is_edit) {
						// The field values are copied into the members that sendData passes to the
						// server.
						username = et_username.getText().toString();
						nickname = et_realname.getText().toString();
						phone = et_phone.getText().toString();
						email = et_email.getText().toString();
						age= et_age.getText().toString();
						company = et_company.getText().toString();
						department = et_department.getText().toString();
						degree = et_degree.getText().toString();
						academictitle = et_academictitle.getText().toString();
						graduateschool = et_graduateschool.getText().toString();
						achivement = et_achivement.getText().toString();
						graduateschool2  = et_graduateschool2.getText().toString();
						graduateschool3  = et_graduateschool3.getText().toString();
						boolean isphone = isMobile(phone);
						boolean isemail = isEmail(email);
						// Checks run in order: username, real name, at least one of phone or
						// email, then at least one in a valid format. Each failure flips is_edit
						// back so the screen stays in edit mode.
						if (TextUtils.isEmpty(username)) {
							Toast.makeText(UserInfoActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
							is_edit = !is_edit;
						} else if (TextUtils.isEmpty(nickname)) {
							Toast.makeText(UserInfoActivity.this, "姓名不能为空", Toast.LENGTH_SHORT).show();
							is_edit = !is_edit;
						} else if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(email)) {
							Toast.makeText(UserInfoActivity.this, "手机和邮箱至少填写一个", Toast.LENGTH_SHORT).show();
							is_edit = !is_edit;
						} else if (!isphone && !isemail) {
							Toast.makeText(UserInfoActivity.this, "手机和邮箱格式错误", Toast.LENGTH_SHORT).show();
							is_edit = !is_edit;
						} else {
							if (!isphone) {
								phone = "";
							} else if (!isemail) {
								email = "";
							}
							sendData();

						}

					} else {
						// Entering edit mode swaps the sex label for the radio group and enables
						// every text field.
						if (ischinese.equals("1")) {
							tv_edit.setText("完成");
						}else {
							tv_edit.setText("Done");
						}
						
						ll_sex.setVisibility(View.GONE);
						rg.setVisibility(View.VISIBLE);
						// Checking a button here fires the group's listener, so sex starts from
						// the loaded value; a loaded sex other than "0" or "1" checks nothing and
						// leaves sex as it was.
						if (data.getSex().equals("0")) {
							male.setChecked(true);
							femle.setChecked(false);
						} else if (data.getSex().equals("1")) {
							male.setChecked(false);
							femle.setChecked(true);
						}
						et_username.setEnabled(true);
						et_realname.setEnabled(true);
						et_phone.setEnabled(true);
						et_email.setEnabled(true);
						et_age.setEnabled(true);
						et_company.setEnabled(true);
						et_department.setEnabled(true);
						et_degree.setEnabled(true);
						et_academictitle.setEnabled(true);
						et_graduateschool.setEnabled(true);
						et_graduateschool2.setEnabled(true);
						et_graduateschool3.setEnabled(true);
						et_achivement.setEnabled(true);
					}
				}
			});

			iv_personal_icon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The avatar can only be changed while in edit mode.
					if (!is_edit) {
						showChoosePicDialog();
					}
				}
			});
		} else if (userinfo.equals("2")) {
			/**
			 * 查看指定用户（usernameObj）的信息，只读
			 */
			// 中英文设置
			if (ischinese.equals("1")) {
				tv_title.setText("个人信息");
			}else {
				tv_title.setText("Personal information");

			}
			// Mode "2" is read-only: the same fetch and field filling as mode "1", but it queries
			// usernameObj and never shows the edit button or attaches the edit, sex and avatar
			// listeners.
			rl_back.setVisibility(View.VISIBLE);
			ib_back.setBackgroundDrawable(getResources().getDrawable(R.mipmap.back));
			if (!TextUtils.isEmpty(usernameObj)) {
				OKhttpMain.getInstance().getUserInfo("mresult", "info", usernameObj, mContext,
						new GetDataListener<PacaBean>() {

							@Override
							public void onSuccess(String msg, Object bean) {
								super.onSuccess(msg, bean);
								PacaBean databean = (PacaBean) bean;
								data = databean.getVal();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (data.getSex().equals("0")) {
											if (ischinese.equals("1")) {
												tv_sex.setText("男");
											}else {
												tv_sex.setText("male");
											}
										} else if (data.getSex().equals("1")) {
											if (ischinese.equals("1")) {
												tv_sex.setText("女");
											}else {
												tv_sex.setText("female");
											}
										}
										et_username.setText(data.getUsername());
										et_realname.setText(data.getNickname());
										et_phone.setText(data.getPhone());
										et_email.setText(data.getEmail());
										et_age.setText(data.getAge().equals("0") ? "" : data.getAge());
										et_company.setText(data.getCompany());
										et_department.setText(data.getDepartment());
										et_degree.setText(data.getDegree());
										et_academictitle.setText(data.getAcademictitle());
										et_graduateschool.setText(data.getGraduateschool());
										et_graduateschool2.setText(data.getGraduateschool2());
										et_graduateschool3.setText(data.getGraduateschool3());
										et_achivement.setText(data.getAchivement());
										if (!TextUtils.isEmpty(data.getHead_img())) {

											OkHttpClient client = new OkHttpClient();
											Request request = new Request.Builder().get()
													.url(OKhttpMain.server + "/result/uploads/" + data.getHead_img())
													.build();
											Call call = client.newCall(request);
											call.enqueue(new Callback() {
												@Override
												public void onFailure(Call call, IOException e) {
												}

												@Override
												public void onResponse(Call call, Response response) throws IOException {
													final byte[] picture = response.body().bytes();
													final Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0,
															picture.length);
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															iv_personal_icon.setImageBitmap(bitmap);
														}
													});
												}
											});
										}
									}
								});
							}

							@Override
							public void onFailure(Throwable e, String message) {
								super.onFailure(e, message);
							}
						}, PacaBean.class);
			}
			rl_back.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
			});
		}

	}

	/**
	 * Sends every edited field. On err "0" it broadcasts action.refreshFriend so friend lists
	 * reload, closes the screen, and stores the new username and save_name in preferences. On any
	 * other err, or a failed request, it flips is_edit back, which keeps the fields editable.
	 */
	private void sendData() {
		// Every value sent was set by the edit click, except sex, which the radio listener sets,
		// and save_name, which comes from preferences or a finished avatar upload; an upload still
		// running when this is called is not included.
		OKhttpMain.getInstance().editUserInfo("mresult", "edit", username, nickname, phone, email, password, sex, age,
				company, department, degree, academictitle, graduateschool, achivement, save_name,graduateschool2,graduateschool3, mContext,
				new GetDataListener<PacaBean>() {

					@Override
					public void onSuccess(String msg, Object bean) {
						super.onSuccess(msg, bean);
						final PacaBean data = (PacaBean) bean;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (data.getErr().equals("0")) {
									// 更新好友列表
									Intent intent = new Intent();
									intent.setAction("action.refreshFriend");
									UserInfoActivity.this.sendBroadcast(intent);
									finish();
									overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
									// These preferences are what onCreate reads on the next
									// launch, so the saved username becomes the one the next
									// profile fetch queries by.
									SharedPreferenceUtil.putStringValueByKey(UserInfoActivity.this, "save_name",
											save_name);
									SharedPreferenceUtil.putStringValueByKey(UserInfoActivity.this, "username",
											username);
									if (ischinese.equals("1")) {
										Toast.makeText(UserInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
									}else {
										Toast.makeText(UserInfoActivity.this, "modify successfully", Toast.LENGTH_SHORT).show();
									}
								} else {
									is_edit = !is_edit;
									if (ischinese.equals("1")) {
										Toast.makeText(UserInfoActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
									}else {
										Toast.makeText(UserInfoActivity.this,"change failed", Toast.LENGTH_SHORT).show();
									}
								}
							}
						});

					}

					@Override
					public void onFailure(Throwable e, String message) {
						super.onFailure(e, message);
						// A save that never reached the server fails the same way as a refused one.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								is_edit = !is_edit;
								Toast.makeText(UserInfoActivity.this, ischinese.equals("1") ? "修改失败" : "change failed", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}, PacaBean.class);
	}

	private String[] items;
	/**
	 * The item labels are rebuilt in the current language each time the dialog opens; the cancel
	 * button has no listener and just closes the dialog.
	 */
	private void showChoosePicDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
		if (ischinese.equals("1")) {
			builder.setTitle("设置头像");
			items = new String[] { "选择本地照片", "拍照" };
			builder.setNegativeButton("取消", null);
		}else{
			builder.setTitle("Set head");
			items = new String[] { "Select local photos", "take a picture" };
			builder.setNegativeButton("cancel", null);
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case CHOOSE_PICTURE:
					Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
					openAlbumIntent.setType("image/*");
					startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);
					break;
				case TAKE_PICTURE:
					Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes its photo to a fixed file named image.jpg in external
					// storage, so each capture replaces the last one.
					tempUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
					// 指定照相机拍照后产生的图片文件对应的Uri
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
					startActivityForResult(openCameraIntent, TAKE_PICTURE);
					break;
				}
			}
		});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 如果照片成功返回
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CHOOSE_PICTURE:
				// A gallery pick passes the uri it returned, while a camera capture uses tempUri,
				// because the camera wrote its photo to that file.
				startPhotoZoom(data.getData());
				break;
			case TAKE_PICTURE:

				startPhotoZoom(tempUri);

				break;
			case CROP_SMALL_PICTURE:
				// Only the crop step leads on to rounding, showing and uploading the image.
				if (data != null) {
					setImageToView(data);
				}
				break;
			}
		}

	}

	/**
	 * 缩放处理
	 * 
	 * @param zoomUri
	 *            原图地址
	 */
	protected void startPhotoZoom(Uri zoomUri) {
		if (zoomUri == null) {
			Log.i("tag", "The uri is not exist.");
		}

		// For gallery picks this points tempUri at the chosen image, which setImageToView passes
		// to ImageUtils.toRoundBitmap.
		tempUri = zoomUri;

		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(zoomUri, "image/*");

		intent.putExtra("crop", "true");

		// The 1:1 aspect ratio and 150x150 output give a square crop; "return-data" asks the crop
		// activity to return the bitmap in the result extras, which setImageToView reads under
		// "data".
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CROP_SMALL_PICTURE);
	}

	protected void setImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			// The rounded bitmap is shown right away, before the upload finishes, and is then
			// uploaded.
			photo = ImageUtils.toRoundBitmap(photo, tempUri);// 这个时候的图片已经被处理成圆形的了
			iv_personal_icon.setImageBitmap(photo);
			uploadPic(photo);
		}
	}

	private String uploadPic(Bitmap bitmap) {
		// 保存图片到sd卡上
		// 生成一个图片名字
		final String imagePath = ImageUtils.savePhoto(bitmap, Environment.getExternalStorageDirectory().getAbsolutePath(),
				String.valueOf(System.currentTimeMillis()));
		// A null path means nothing was saved, so no upload is started; the name passed to
		// savePhoto is the current time in milliseconds.
		if (imagePath != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					OKhttpMain.getInstance().uploadImage(imagePath, mContext, new GetDataListener<PacaBean>() {

						@Override
						public void onSuccess(String msg, Object bean) {
							super.onSuccess(msg, bean);
							final PacaBean data = (PacaBean) bean;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (data.getVal() != null) {
										// The server's save_name is kept in the member and only
										// reaches the server and preferences with the next
										// successful sendData.
										save_name = data.getVal().getSave_name();
									}
								}
							});
						}

						@Override
						public void onFailure(Throwable e, String message) {
							super.onFailure(e, message);
						}
					}, PacaBean.class);

				}

			}).start();

		}

		return imagePath;
	}

	/** 判断手机格式是否正确
	 * @param number
	 * @return
	 */
	public static boolean isMobile(String number) {
	// Accepts exactly 11 digits: "13812345678" matches, "12812345678" fails on the second digit
	// and "1381234567" fails on length; null or empty returns false.
	String num = "[1][358]\\d{9}";//"[1]"代表第1位为数字1，"[358]"代表第二位可以为3、5、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。  
	if (TextUtils.isEmpty(number)) {
	return false;
	} else {
	return number.matches(num);
	}  
	}
	/**
	 * 验证邮箱
	 * @param strEmail
	 */
	public static boolean isEmail(String strEmail) {
	String strPattern = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
	if (TextUtils.isEmpty(strPattern)) {
	return false;
	} else {
	return strEmail.matches(strPattern);
	}
	}
	
	
	/**
	 * 解决嵌套ScrollView不滑动问题
	 * @param edittext
	 * @return
	 */
		public static boolean canVerticalScroll(EditText edittext){   
		//滚动的距离
		int scrollY=edittext.getScrollY();   
		//控件内容的总高度
		int scrollRange=edittext.getLayout().getHeight();   
		//控件实际显示的高度
		int scrollExtent=edittext.getHeight()-edittext.getCompoundPaddingTop()-edittext.getCompoundPaddingBottom();   
		//控件内容总高度与实际显示高度的差值
		int scrollDifference=scrollRange-scrollExtent;      
		// Example: content 500 px tall in a 200 px view with 10 px top and bottom padding gives a
		// difference of 320. At scrollY 0, 0 < 319 returns true; at scrollY 319, scrollY > 0
		// returns true. Content that fits exactly gives 0 and returns false here.
		if(scrollDifference==0){     
		return false;   
		}  
		// When the content is shorter than the view, the difference is negative, so at scrollY 0
		// both tests fail and false lets the parent keep scrolling.
		return (scrollY>0)||(scrollY<scrollDifference-1);
		}

}
