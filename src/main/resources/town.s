# The town: the map and its people (run again when a saved game is loaded).
map town
info 边境小镇
actor elder 3 2 20 8 1 /elder.s
actor guard 4 1 26 10 2 /guard.s
stop guard
actor child 5 6 6 18 1 /child.s 20
actor scholar 6 3 22 18 1 /scholar.s
actor shopkeeper 3 2 18 5 1 /shopkeeper.s
actor smith 4 2 21 5 1 /smith.s
actor master 6 2 24 5 1 /master.s
actor merchant 5 2 18 20 1 /merchant.s
actor banker 4 2 26 20 1 /banker.s
