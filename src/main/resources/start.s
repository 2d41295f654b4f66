# The opening: the story, the party joining, supplies, then the first map (the town).
say 旁白|魔王的阴影再次笼罩大陆，北方原野上的野狼越来越多，边境的村民们惶恐不安。
say 旁白|三位年轻的冒险者结伴而行，来到了边境小镇。
say |这里就是边境小镇了。先去镇子东北边找村长，问问野狼的事吧。|0
join 1
join 2
item 0 1
item 1 1
item 2 1
item 3 1
item 4 1
item 5 1
item 6 1
item 33 3
item 34 2
stone 0 1
stone 1 1
stone 3 1
task 去镇子东北边找村长，打听野狼的消息。
pos 15 18
run /town.s
