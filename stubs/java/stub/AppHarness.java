// The host's part for a manual run: starts the stand-in server on the port of the app's serverhost
// setting (with -Dnow="yyyy-MM-dd HH:mm:ss" for its clock), launches the manifest's launcher under
// Robolectric, lets the sign-in finish and prints what the first screens show.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnoria.rollcall.App;
import com.obnoria.rollcall.MainActivity;
import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHarness {
    @Test
    public void run() throws Exception {
        MyApp myapp = (MyApp) RuntimeEnvironment.getApplication();
        RollcallServer server = new RollcallServer(System.getProperty("now"));
        server.start(new URL(myapp.getServerhost()).getPort());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(myapp.getPackageName());
        ResolveInfo launcher = myapp.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class)).setup();
        App.waitFor(() -> shadowOf(myapp).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(myapp).getNextStartedActivity()).setup().get();
        View home = App.tab(main, MainActivity.mTabHost.getCurrentTabTag()).getWindow().getDecorView();
        App.waitFor(() -> text(home, R.id.mainpage_message).length() > 0);
        System.out.println("== home page (server time " + server.now() + ")");
        System.out.println(text(home, R.id.mainpage_name) + " | " + text(home, R.id.mainpage_message) + " "
                + text(home, R.id.mainpage_time) + " | unread " + text(home, R.id.corner_message));
        main.changeto(0);
        ListView list = (ListView) App.tab(main, MainActivity.mTabHost.getCurrentTabTag()).findViewById(R.id.tosign_lists);
        App.waitFor(() -> list.getAdapter().getCount() > 2);
        System.out.println("== today's signs");
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(text(row, R.id.tosignlist_subjectna) + " | " + text(row, R.id.tosignlist_teacherna) + " | "
                    + text(row, R.id.tosignlist_clazzroomna) + " | " + text(row, R.id.tosignlist_time) + " | "
                    + text(row, R.id.tosignlist_sstate));
        }
        server.stop();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
