/*
 * Shows the orders that the signed-in master can take, refreshes them every five minutes and on
 * pull-down, and lets the user accept one through a confirmation dialog. checkState runs on every
 * resume and onStateChanged runs on every switch change. Both pick among three overlays that are
 * inflated lazily from ViewStubs: the not-accepting overlay, the not-certified view and the
 * no-order view. Only when accepting is on and canGetOrder holds do they call execute, whose
 * result flows through initData into the shared orders list. sortList keeps that list with
 * dispatched orders first, and the adapter draws it. A static instance lets other code push new
 * orders and message badges into the screen.
 */
package com.mivavel.gf.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.mivavel.gf.R;
import com.mivavel.gf.adapter.OrderAdapter;
import com.mivavel.gf.constant.OrderConstant;
import com.mivavel.gf.constant.PushEvent;
import com.mivavel.gf.constant.SkillConstant;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.AvailableOrderStatus;
import com.mivavel.gf.model.Order;
import com.mivavel.gf.model.ProcessingOrder;
import com.mivavel.gf.model.Status;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.service.LocationService;
import com.mivavel.gf.utils.ResponseConfig;
import com.mivavel.gf.utils.TimeUtil;
import com.mivavel.gf.widget.CustomSwitchButton;
import com.mivavel.gf.widget.PopApportion;
import com.mivavel.gf.widget.PopBottom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements CustomSwitchButton.OnStateChangedListener
{
  /**
   * Set in onCreate and never cleared in this class, so getInstance returns the most recently
   * created activity, or null before any exists.
   */
  private static MainActivity instance;

  private CustomSwitchButton mSwitch;
  private Toolbar toolbar;
  private ViewStub stubWork;
  private ViewStub stubCertify;
  private ViewStub stubNoOrder;
  private Button btnNoCertify;
  private View replaceView;
  private View noCertifyView;
  private View noOrderView;
  private DrawerLayout drawer;
  private NavigationView navigationView;
  /**
   * Backing list shared with the adapter; it is always changed in place (clear/addAll, add,
   * iterator removal) so the adapter keeps the same list, and each change is followed by
   * notifyDataSetChanged.
   */
  private List<Order> orders = new ArrayList<>();
  private OrderAdapter adapter;
  private ListView lv;
  private SwipeRefreshLayout refreshLayout;
  /**
   * Five minutes in milliseconds (5 × 60 × 1000 = 300000); used both as the polling period and as
   * the maximum age of a non-dispatched order in initData.
   */
  private static final long sepTime = 5 * 60 * 1000;
  private TimerTask task;
  private Timer timer;
  /**
   * Kept so onKeyDown can tell whether this popup is currently showing.
   */
  private PopApportion apportion;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    instance = this;
    initView();
    task = new TimerTask()
    {
      @Override
      public void run()
      {
        handler.sendEmptyMessage(1);
      }
    };
    timer = new Timer();
    // First run after five minutes, then every five minutes; the timer thread only posts message
    // 1, so the request and all view work happen on the main thread through handler.
    timer.schedule(task, sepTime, sepTime);
    // Paired with stopService in onDestroy.
    startService(new Intent(this, LocationService.class));
  }

  /**
   * Handles the timer's message 1 and polls only when canGetOrder holds; the stored allow-order
   * flag is not checked here.
   */
  private Handler handler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
      switch (msg.what)
      {
        case 1:
          if (getPreferenceUtil().canGetOrder())
          {
            execute();
          }
          break;
        default:
          break;
      }
    }
  };

  @Override
  protected void onResume()
  {
    // Runs before super.onResume, so every return to this screen re-reads the stored flags and
    // refetches when allowed.
    checkState();
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  public void checkState()
  {
    // When accepting is switched off, push goes off and the blocking overlay is shown; otherwise
    // push goes on and the screen shows either the not-certified view or the no-order placeholder
    // followed by a fetch.
    if (!getPreferenceUtil().getAllowedGetOrder())
    {
      mSwitch.setState(false);
      showNotGetOrderView(true);
      PushManager.getInstance().turnOffPush(getApplicationContext());
    }
    else
    {
      mSwitch.setState(true);
      PushManager.getInstance().turnOnPush(getApplicationContext());
      showNotGetOrderView(false);
      if (!getPreferenceUtil().canGetOrder())
      {
        showNoCertify(true);
      }
      else
      {
        showNoCertify(false);
        // The placeholder stays until initData receives a non-empty list and hides it.
        showNoOrder(true);
        execute();
      }
    }
  }

  public static MainActivity getInstance()
  {
    return instance;
  }

  private void initView()
  {
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.btn_menu_normal);
    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        drawer.openDrawer(navigationView);
      }
    });
    stubWork = (ViewStub) findViewById(R.id.stub_work);
    stubCertify = (ViewStub) findViewById(R.id.stub_certify);
    stubNoOrder = (ViewStub) findViewById(R.id.stub_no_order);
    drawer = (DrawerLayout) findViewById(R.id.drawer);
    navigationView = (NavigationView) findViewById(R.id.navigation);
    if (navigationView != null)
    {
      navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
      {
        @Override
        public boolean onNavigationItemSelected(final MenuItem menuItem)
        {
          int id = menuItem.getItemId();
          // Any drawer selection resets the toolbar icon, clearing the unread dot that
          // onNewMessage sets.
          toolbar.setNavigationIcon(R.drawable.btn_menu_normal);
          switch (id)
          {
            case R.id.name:
            {
              menuItem.setIcon(R.drawable.home_icon_profile);
              startActivity(new Intent(MainActivity.this, UserInfoActivity.class));
              break;
            }
            case R.id.order:
            {
              menuItem.setIcon(R.drawable.home_icon_list);
              startActivity(new Intent(MainActivity.this, OrderOngoingActivity.class));
              break;
            }
            case R.id.wallet:
            {
              menuItem.setIcon(R.drawable.home_icon_wallet);
              startActivity(new Intent(MainActivity.this, WalletActivity.class));
              break;
            }
            case R.id.message:
            {
              menuItem.setIcon(R.drawable.home_icon_push);
              startActivity(new Intent(MainActivity.this, MessageActivity.class));
              break;
            }
            case R.id.settings:
            {
              menuItem.setIcon(R.drawable.home_icon_set);
              startActivity(new Intent(MainActivity.this, SettingActivity.class));
              break;
            }
          }
          // Returning false leaves the tapped item unselected in the drawer.
          return false;
        }
      });
    }
    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override
      public void onRefresh()
      {
        execute();
      }
    });
    lv = (ListView) findViewById(R.id.lv_order);
    adapter = new OrderAdapter(this, orders);
    lv.setAdapter(adapter);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        ListView lv = (ListView) parent;
        OrderAdapter mAdapter = (OrderAdapter) lv.getAdapter();
        final Order order = mAdapter.getItem(position);
        // Dispatched orders (type 2) have to be handled before any others
        if (order.getType() != OrderConstant.ORDER_OBTAIN_TYPE_SEND && containsPie())
        {
          // A non-dispatched order is blocked only while some dispatched order is in the list; a
          // tapped dispatched order always opens the dialog.
          Toast.makeText(MainActivity.this, "请优先处理派单", Toast.LENGTH_SHORT).show();
        }
        else
        {
          showOrderDialog(order);
        }
      }
    });
    lv.setOnScrollListener(new AbsListView.OnScrollListener()
    {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState)
      {

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
      {
        // Top offset of the first visible row, or 0 when the list has no children.
        int topRowVerticalPosition = (lv == null || lv.getChildCount() == 0) ? 0 : lv.getChildAt(0).getTop();
        // Pull-to-refresh is enabled only at the very top: with the first row at index 0 and top 0
        // it is on, while a top of -12 turns it off so a downward drag scrolls the list instead of
        // refreshing.
        refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
      }
    });
    mSwitch = (CustomSwitchButton) findViewById(R.id.switch_main);
    // Switch changes arrive in onStateChanged.
    mSwitch.setOnStateChangedListener(this);
  }

  public void showApportion(final Order order)
  {
    // The popup is anchored to the toolbar, and any click in it opens the same confirmation dialog
    // for this order.
    apportion = new PopApportion(this, order)
            .setOnPopClickListener(new PopBottom.OnPopClickListener()
            {
              @Override
              public void popClick(int id)
              {
                showOrderDialog(order);
              }
            });
    apportion.show(toolbar);
  }

  /**
   * Ignores null; the no-order view is hidden before the duplicate check, so it is hidden even
   * when an order with the same id is already listed and nothing is added. Otherwise the order is
   * appended, re-sorted and shown.
   */
  public void newOrderArrived(ProcessingOrder processingOrder)
  {
    if (processingOrder == null)
    {
      return;
    }
    showNoOrder(false);
    for (Order o : orders)
    {
      if (o.getOrderID().equals(processingOrder.getOrderID()))
      {
        return;
      }
    }
    orders.add(processingOrder);
    sortList(orders);
    adapter.notifyDataSetChanged();
  }

  /**
   * Any of the four push types puts a dot on the navigation icon and on the message item; other
   * types change nothing.
   */
  public void onNewMessage(int type)
  {
    Menu menu = navigationView.getMenu();
    switch (type)
    {
      case PushEvent.PUSH_TYPE_ORDER_EVENT:
      case PushEvent.PUSH_TYPE_AUTH:
      case PushEvent.PUSH_TYPE_WALLET:
      case PushEvent.PUSH_TYPE_NOTIFICATION:
        toolbar.setNavigationIcon(R.drawable.btn_menu_dot);
        menu.findItem(R.id.message).setIcon(R.drawable.home_icon_push_dot);
        break;
    }
  }

  public void showOrderDialog(final Order order)
  {
    if (order != null)
    {
      // The dialog is shown before its window content is set, so the custom layout replaces the
      // default one installed when the dialog is created.
      final AlertDialog dialog = new AlertDialog.Builder(this).create();
      dialog.show();
      Window window = dialog.getWindow();
      window.setContentView(R.layout.dialog_order);
      WindowManager.LayoutParams params = window.getAttributes();
      params.width = getResources().getDimensionPixelOffset(R.dimen.dp_two_six_four);
      window.setAttributes(params);
      TextView tv_content = (TextView) window.findViewById(R.id.dialog_content);
      TextView tv_sub_content = (TextView) window.findViewById(R.id.dialog_sub_content);
      TextView tv_third_content = (TextView) window.findViewById(R.id.dialog_third_content);
      TextView tv_forth_content = (TextView) window.findViewById(R.id.dialog_forth_content);
      Button btn_confirm = (Button) window.findViewById(R.id.btn_dialog_confirm);
      Button btn_cancel = (Button) window.findViewById(R.id.btn_dialog_cancel);
      tv_content.setText("描述：" + order.getDescription());
      tv_sub_content.setText("维修类型：" + SkillConstant.getSubTypeString(order.getCategory()));
      tv_third_content.setText("地址：" + order.getAddress());
      tv_forth_content.setText("上门时间：" + TimeUtil.formatTime(order.getWorkTime()));
      btn_cancel.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          dialog.dismiss();
        }
      });
      btn_confirm.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          showProgressDialog("");
          // The URL path is chosen by order type: the take-order path for ORDER_OBTAIN_TYPE_GET,
          // the distribute path for ORDER_OBTAIN_TYPE_SEND; for any other type the url stays
          // empty.
          String url = "";
          if (order.getType() == OrderConstant.ORDER_OBTAIN_TYPE_GET)
          {
            url = "http://orders.example/app/master/" + getPreferenceUtil().getMasterId() + URLConstant.GET_ORDER + order.getOrderID();
          }
          else if (order.getType() == OrderConstant.ORDER_OBTAIN_TYPE_SEND)
          {
            url = "http://orders.example/app/master/" + getPreferenceUtil().getMasterId() + URLConstant.DISTRIBUTE_ORDER
                    + order.getOrderID();
          }
          HttpUtil.getInstance().post(url, "", null, new HttpUtil.CallBack()
          {
            @Override
            public void success(String result)
            {
              Log.e("GF", result);
              dismissProgressDialog();
              Status status = getGson().fromJson(result, Status.class);
              // Both outcomes remove the order from the list and close the dialog, and only the
              // toast differs; on a network failure the dialog stays open and the order stays
              // listed.
              if (ResponseConfig.newInstance(getApplicationContext()).config(status.getStatusCode()))
              {
                Toast.makeText(MainActivity.this, "接单成功", Toast.LENGTH_SHORT).show();
                removeOrder(order.getOrderID());
              }
              else
              {
                Toast.makeText(MainActivity.this, "接单失败", Toast.LENGTH_SHORT).show();
                removeOrder(order.getOrderID());
              }
              dialog.dismiss();
            }

            @Override
            public void fail(String error)
            {
              dismissProgressDialog();
              Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
            }
          });
        }
      });
    }
  }

  /**
   * Removes every entry with this id, then shows the no-order view once the list is empty.
   */
  private void removeOrder(String orderId)
  {
    Iterator<Order> it = orders.iterator();
    while (it.hasNext())
    {
      Order order = it.next();
      if (order.getOrderID().equals(orderId))
      {
        it.remove();
      }
    }
    adapter.notifyDataSetChanged();
    if (orders.size() == 0)
    {
      showNoOrder(true);
    }
  }

  /**
   * Filters the server list in place, then replaces this.orders. For example, at now = 1000000 ms
   * a non-dispatched order created at 700000 is 300000 old, equal to sepTime, and is removed,
   * while one created at 700001 stays; dispatched orders are kept whatever their age.
   */
  private void initData(List<Order> orders)
  {
    long nowTime = System.currentTimeMillis();
    if (orders != null)
    {
      // Drop non-dispatched orders older than five minutes
      Iterator<Order> it = orders.iterator();
      while (it.hasNext())
      {
        Order order = it.next();
        if (order.getType() != OrderConstant.ORDER_OBTAIN_TYPE_SEND && nowTime - order.getCreateTime() >= sepTime)
        {
          it.remove();
        }
      }
      showNoOrder(orders.size() == 0);
      this.orders.clear();
      // The HashSet collapses entries that Order's equals and hashCode treat as the same and
      // discards the server's ordering, so the final order comes only from sortList.
      this.orders.addAll(new HashSet<>(orders));
      sortList(this.orders);
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Sets the tag of every dispatched order to -1, then sorts ascending by tag; Collections.sort is
   * stable, so equal tags keep their relative order. For example, tags [3, 0, -1] become [-1, 0,
   * 3].
   */
  private void sortList(List<Order> orders)
  {
    // Dispatched orders get the lowest sort tag so they come first
    for (Order order : orders)
    {
      if (order.getType() == OrderConstant.ORDER_OBTAIN_TYPE_SEND)
      {
        order.setSortTag(-1);
      }
    }
    Collections.sort(orders, new Comparator<Order>()
    {
      @Override
      public int compare(Order lhs, Order rhs)
      {
        if (lhs.getSortTag() < rhs.getSortTag())
        {
          return -1;
        }
        else if (lhs.getSortTag() == rhs.getSortTag())
        {
          return 0;
        }
        else
        {
          return 1;
        }
      }
    });
  }

  /**
   * True when any listed order is of the dispatched type; the item click listener uses it to force
   * dispatched orders first.
   */
  private boolean containsPie()
  {
    for (Order o : orders)
    {
      if (o.getType() == OrderConstant.ORDER_OBTAIN_TYPE_SEND)
      {
        return true;
      }
    }
    return false;
  }

  public void execute()
  {
    Log.e("GF", "executing");
    // The spinner also appears for timer and switch calls, and both callbacks turn it off.
    if (!refreshLayout.isRefreshing())
    {
      refreshLayout.setRefreshing(true);
    }
    // The not-certified view is hidden before the request, and the success callback may show it
    // again when canGetOrder is false.
    if (noCertifyView != null)
    {
      noCertifyView.setVisibility(View.GONE);
    }
    // The current time in milliseconds is appended so each request URL is distinct.
    String url = "http://orders.example/app/master/" + getPreferenceUtil().getMasterId() + URLConstant.AVAILABLE_ORDER + System
            .currentTimeMillis();
    HttpUtil.getInstance().get(url, null, new HttpUtil.CallBack()
    {
      @Override
      public void success(String result)
      {
        Log.e("GF", result);
        if (refreshLayout.isRefreshing())
        {
          refreshLayout.setRefreshing(false);
        }
        AvailableOrderStatus aos = getGson().fromJson(result, AvailableOrderStatus.class);
        // Only an accepted status replaces the list; otherwise the not-certified view or the
        // placeholder is shown and the previous rows stay in the adapter.
        if (ResponseConfig.newInstance(getApplicationContext()).config(aos.getStatusCode()))
        {
          initData(aos.getOrders());
        }
        else if (!getPreferenceUtil().canGetOrder())
        {
          showNoCertify(true);
        }
        else
        {
          showNoOrder(true);
        }
      }

      @Override
      public void fail(String error)
      {
        Log.e("GF", error);
        if (refreshLayout.isRefreshing())
        {
          refreshLayout.setRefreshing(false);
        }
        // A failure leaves the list and overlays unchanged.
        Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * The first show inflates the stub and keeps the inflated view, and later calls only toggle its
   * visibility; hiding before the first inflation does nothing.
   */
  private void showNoOrder(boolean show)
  {
    if (show)
    {
      if (noOrderView == null)
      {
        noOrderView = stubNoOrder.inflate();
      }
      else
      {
        noOrderView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (noOrderView != null)
      {
        noOrderView.setVisibility(View.GONE);
      }
    }
  }

  private boolean isOrderViewShowing()
  {
    return noOrderView != null && noOrderView.getVisibility() == View.VISIBLE;
  }

  /**
   * Same lazy pattern; the button is looked up only after inflation because it lives in the
   * inflated layout. Its listener is set again on each show and opens identity authentication
   * unless the id-verifying flag is set, otherwise skills certification.
   */
  private void showNoCertify(boolean show)
  {
    if (show)
    {
      if (noCertifyView == null)
      {
        noCertifyView = stubCertify.inflate();
        btnNoCertify = (Button) findViewById(R.id.btn_no_certify);
      }
      else
      {
        noCertifyView.setVisibility(View.VISIBLE);
      }
      btnNoCertify.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          if (!getPreferenceUtil().getIdVerifying())
          {
            startActivity(new Intent(MainActivity.this, IdentityAuthenticationActivity.class));
          }
          else
          {
            startActivity(new Intent(MainActivity.this, SkillsCertificationActivity.class));
          }
        }
      });
    }
    else
    {
      if (noCertifyView != null)
      {
        noCertifyView.setVisibility(View.GONE);
      }
    }
  }

  private void showNotGetOrderView(boolean show)
  {
    if (show)
    {
      if (replaceView == null)
      {
        replaceView = stubWork.inflate();
      }
      else
      {
        replaceView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (replaceView != null)
      {
        replaceView.setVisibility(View.GONE);
      }
    }

    // Swallow touches so the views underneath can't be used
    if (replaceView != null && replaceView.getVisibility() == View.VISIBLE)
    {
      // A fresh touch listener is attached each time the overlay is shown.
      replaceView.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
          return true;
        }
      });
    }
  }

  private boolean isCertifyViewShowing()
  {
    return noCertifyView != null && noCertifyView.getVisibility() == View.VISIBLE;
  }

  @Override
  protected void onDestroy()
  {
    // Cancelling the timer stops further poll messages once the activity is gone.
    stopService(new Intent(this, LocationService.class));
    if (timer != null)
    {
      timer.cancel();
    }
    super.onDestroy();
  }

  /**
   * Time of the last back press that showed the exit prompt; 0 makes the first press always
   * prompt.
   */
  private long exitTime = 0;

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      // Back is swallowed while the apportion popup shows; otherwise it closes an open drawer or
      // requires two presses within 2000 ms. A first press at t=10000 shows the toast; a second at
      // 11500 (1500 ≤ 2000) finishes and ends the process, while one at 12500 prompts again.
      if (apportion != null && apportion.isShowing())
      {
        return true;
      }
      else
      {
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
          drawer.closeDrawers();
        }
        else if ((System.currentTimeMillis() - exitTime) > 2000)
        {
          Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
          exitTime = System.currentTimeMillis();
        }
        else
        {
          finish();
          System.exit(0);
        }
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * The choice is persisted first, so checkState on the next resume agrees with it. Turning off
   * disables push, shows the overlay and hides the other two views; turning on enables push, hides
   * the overlay, then shows the not-certified view or fetches.
   */
  @Override
  public void onStateChanged(CustomSwitchButton switchButton, final boolean isChecked)
  {
    drawer.closeDrawers();
    getPreferenceUtil().setAllowGetOrder(isChecked);
    if (!isChecked)
    {
      PushManager.getInstance().turnOffPush(getApplicationContext());
      showNotGetOrderView(true);
      if (isOrderViewShowing())
      {
        showNoOrder(false);
      }
      if (isCertifyViewShowing())
      {
        showNoCertify(false);
      }
    }
    else
    {
      PushManager.getInstance().turnOnPush(getApplicationContext());
      showNotGetOrderView(false);
      if (!getPreferenceUtil().canGetOrder())
      {
        showNoCertify(true);
      }
      else
      {
        execute();
      }
    }
  }
}
