# The scholar: help pages, then a show of magic (a walk, pan, shake, flash, a timed screen,
# particles).
say 学者|我来讲讲冒险的诀窍吧。方向键或2、4、6、8键走路，靠近别人按中间键或5键交谈。
say 学者|左软键打开游戏菜单，可以查看属性、更换装备、镶嵌魔石、使用道具和存档。右软键查看当前的任务。
say 学者|魔石镶嵌在装备上能让你学会技能，碎片可以找合成大师合成魔石。下面让你们见识一下魔法的力量！
lock 1
move scholar 2 6
move scholar 3 6
emote scholar 1
pan -80 0 8
pan 80 0 8
shake 20
flash 6
wait 1500
particles 1 12 spark
say 学者|这就是古代魔法的力量！
particles 0
emote scholar 0
lock 0
