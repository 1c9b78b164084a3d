/*
 * Main navigation shell that ties a toolbar and drawer to the nav_host_fragment controller, with
 * eight menu destinations treated as top level so they show the drawer icon instead of an up
 * arrow. The drawer header is filled once in onCreate from Main.main.vars_gen and the session
 * info, so later changes to those values only appear when the activity is recreated. onCreate must
 * run before onSupportNavigateUp, which reads appBarConfiguration.
 */
package com.syredor.eos.paneles

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.navigation.NavigationView
import com.syredor.eos.Main
import com.syredor.eos.R

class Menu : AppCompatActivity() {

    /**
     * Assigned in onCreate; being lateinit, reading it before that assignment throws instead of
     * yielding null.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.paneles_menu_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each  menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_ventas,
                R.id.nav_compras,
                R.id.nav_produccion,
                R.id.nav_traslados,
                R.id.nav_inventario,
                R.id.nav_inventario_salidas,
                R.id.nav_reportes,
                R.id.nav_config
            ), findViewById<DrawerLayout>(R.id.drawer_layout)
        ){
            // Fallback used when the controller cannot navigate up; returning false reports the up
            // action as unhandled.
            false
        }
        setupActionBarWithNavController(navController, appBarConfiguration)
        findViewById<NavigationView>(R.id.nav_view).setupWithNavController(navController)

        // Drawer header with business, branch, terminal and user info
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).apply {
            findViewById<TextView>(R.id.txt_tit1).text = Main.main.vars_gen.nom_comer_cntrb
            findViewById<TextView>(R.id.txt_tit2).text = Main.main.vars_gen.nom_suc
            // Shows the terminal name followed by its id in parentheses, e.g. name "T1" and id 3
            // give "T1 (3)".
            findViewById<TextView>(R.id.txt_tit3).text = "${Main.main.vars_gen.nom_trm} (${Main.main.vars_gen.id_trm})"
            // With no session or no info object, both user lines fall back to "----" instead of
            // showing null.
            findViewById<TextView>(R.id.txt1).text = Main.main.infoSes?.info?.nom ?: "----"
            findViewById<TextView>(R.id.txt2).text = Main.main.infoSes?.info?.nom_prm ?: "----"
        }
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // The controller tries first, opening the drawer on top level destinations; only when it
        // returns false does the default activity behaviour run.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }
}
